/*
 * Runs an in-game purchase that is paid by text messages. Class initialization reads a billing
 * resource, decodes destination numbers and message bodies with rotateCode, and builds the prompt
 * texts from the derived price per message. startPurchase opens a prompt for an item index and
 * works out how many messages that item needs. update, called once per tick, drives a state
 * machine that sends through sendSms, counts successful sends and calls GameScreen.applyUpgrade
 * once enough have gone out, while paint draws the dialog or a waiting text for the current state.
 * All state is static and shared, so a second startPurchase replaces the index and state of the
 * first.
 */
import javax.microedition.lcdui.Graphics;

public final class SmsPurchase {
	/**
	 * Destination for paid messages; this default is replaced by the decoded config value when a
	 * config section supplies one.
	 */
	public static String smsNumber;
	public static String smsContent;
	/**
	 * Price per message. It stays 2 unless the first config section supplies the code, which sets
	 * it to 1. Item prices are divided by it to get message counts, so it must not be zero.
	 */
	public static byte unitPrice;
	public static boolean smsDisabled;
	public static String freeNumber;
	public static String freeContent;
	/**
	 * Text added after a '|' to every prompt and progress dialog; it comes from the desc field of
	 * whichever config section is used.
	 */
	public static String extraCode;
	/**
	 * Set when the configured number starts with 'X'. Prompts then mention a free message, and
	 * with unitPrice 1 a free message goes to freeNumber before the first paid one.
	 */
	public static boolean freeMode;
	/**
	 * Replaces the first '|' in whichever message body carries the channel code.
	 */
	public static String channelCode;

	static {
		smsNumber = "10660000000";
		smsContent = "YOUR_SMS_CODE";
		unitPrice = 2;
		smsDisabled = false;
		freeNumber = "10660000001";
		freeContent = "YOUR_FREE_SMS_CODE";
		extraCode = "";
		freeMode = false;
		channelCode = "YOUR_CHANNEL_ID";
		// The billing config holds tagged sections; each value starts 11 chars after its tag
		// and ends 2 chars before the next tag.
		String config = GameScreen.readUtf8Resource("dcn.bin");
		int id1s = config.indexOf("DJSMSCode1:");
		System.out.println(new StringBuffer().append("id1s:").append(id1s).toString());
		int id2s = config.indexOf("DJSMSDest1:");
		System.out.println(new StringBuffer().append("id2s:").append(id2s).toString());
		int id3s = config.indexOf("DJSMSDesc1:");
		System.out.println(new StringBuffer().append("id3s:").append(id3s).toString());
		int id4s = config.indexOf("DJSMSCode2:");
		System.out.println(new StringBuffer().append("id4s:").append(id4s).toString());
		int id5s = config.indexOf("DJSMSDest2:");
		System.out.println(new StringBuffer().append("id5s:").append(id5s).toString());
		int id6s = config.indexOf("DJSMSDesc2:");
		System.out.println(new StringBuffer().append("id6s:").append(id6s).toString());
		int id7s = config.indexOf("DJFreeCode:");
		System.out.println(new StringBuffer().append("id7s:").append(id7s).toString());
		int id8s = config.indexOf("DJFreeDest:");
		System.out.println(new StringBuffer().append("id8s:").append(id8s).toString());
		String code1 = "";
		String dest1 = "";
		String desc1 = "";
		String code2 = "";
		String dest2 = "";
		String desc2 = "";
		// A section is parsed only when the span of its first value is non-empty; otherwise its
		// locals stay "" and the defaults or the other section apply.
		if (id1s + 11 < id2s - 2) {
			code1 = rotateCode(config.substring(id1s + 11, id2s - 2));
			System.out.println(new StringBuffer().append("code1:").append(code1).toString());
			dest1 = rotateCode(config.substring(id2s + 11, id3s - 2));
			System.out.println(new StringBuffer().append("dest1:").append(dest1).toString());
			desc1 = config.substring(id3s + 11, id4s - 2);
			System.out.println(new StringBuffer().append("desc1:").append(desc1).toString());
		}
		String freeDest = "";
		if (id4s + 11 < id5s - 2) {
			code2 = rotateCode(config.substring(id4s + 11, id5s - 2));
			System.out.println(new StringBuffer().append("code2:").append(code2).toString());
			dest2 = rotateCode(config.substring(id5s + 11, id6s - 2));
			System.out.println(new StringBuffer().append("dest2:").append(dest2).toString());
			desc2 = config.substring(id6s + 11, id7s - 2);
			System.out.println(new StringBuffer().append("desc2:").append(desc2).toString());
		}
		String freeCode = "";
		if (id7s + 11 < id8s - 2) {
			freeCode = rotateCode(config.substring(id7s + 11, id8s - 2));
			System.out.println(new StringBuffer().append("freecode:").append(freeCode).toString());
			// The free destination is the last section, so its value runs to the end of the config
			// minus 2 rather than to a following tag.
			freeDest = rotateCode(config.substring(id8s + 11, config.length() - 2));
			System.out.println(new StringBuffer().append("freedest:").append(freeDest).toString());
		}
		// The second section has priority: when it has a destination, its code, number and desc
		// are used, each cut at the first ';'.
		if (dest2.length() > 0) {
			if (code2.length() > 0) {
				smsContent = code2.indexOf(";") >= 0 ? code2.substring(0, code2.indexOf(";")) : code2;
			}
			if (dest2.length() > 0) {
				smsNumber = dest2.indexOf(";") >= 0 ? dest2.substring(0, dest2.indexOf(";")) : dest2;
			}
			// A leading 'X' on the number switches to the free-message mode
			if (smsNumber.charAt(0) == 'X') {
				smsNumber = smsNumber.substring(1);
				freeMode = true;
				// The free values also keep only the part before ';'. freeContent then has its
				// first '|' replaced by channelCode, so "AB|CD" becomes "AB" + channelCode + "CD".
				// This step requires a '|' in the value, because indexOf returning -1 makes
				// substring throw.
				freeNumber = freeDest.indexOf(";") >= 0 ? freeDest.substring(0, freeDest.indexOf(";")) : freeDest;
				freeContent = freeCode.indexOf(";") >= 0 ? freeCode.substring(0, freeCode.indexOf(";")) : freeCode;
				freeContent = new StringBuffer().append(freeContent.substring(0, freeContent.indexOf("|")))
						.append(channelCode).append(freeContent.substring(freeContent.indexOf("|") + 1)).toString();
				// In free mode the paid body is cut at its '|' and gets no channel code; the
				// channel code goes into the free message instead.
				smsContent = smsContent.substring(0, smsContent.indexOf("|"));
			} else {
				// Outside free mode the paid body itself has its first '|' replaced by
				// channelCode, which again requires a '|' to be present.
				smsContent = new StringBuffer().append(smsContent.substring(0, smsContent.indexOf("|")))
						.append(channelCode).append(smsContent.substring(smsContent.indexOf("|") + 1)).toString();
				System.out.println(new StringBuffer().append("smscontent=").append(smsContent).toString());
			}
			System.out.println(new StringBuffer().append("smsnumber=").append(smsNumber).toString());
			if (desc2.length() > 0) {
				extraCode = desc2.indexOf(";") >= 0 ? desc2.substring(0, desc2.indexOf(";")) : desc2;
			}
		}
		// Falls back to the first section when dest2 is empty. A one-character dest2 passes both
		// tests, so this block then overwrites what the block above set.
		if (dest2.length() <= 1) {
			if (code1.length() > 0) {
				smsContent = code1.indexOf(";") >= 0 ? code1.substring(0, code1.indexOf(";")) : code1;
				// Taking the first section's code lowers the price per message to 1, so an item
				// priced 2 needs 2/1 = 2 messages instead of 2/2 = 1.
				unitPrice = (byte) 1;
			}
			if (dest1.length() > 0) {
				smsNumber = dest1.indexOf(";") >= 0 ? dest1.substring(0, dest1.indexOf(";")) : dest1;
			}
			// Same 'X' handling as for the second section, with the same '|' requirements.
			if (smsNumber.charAt(0) == 'X') {
				smsNumber = smsNumber.substring(1);
				freeMode = true;
				freeNumber = freeDest.indexOf(";") >= 0 ? freeDest.substring(0, freeDest.indexOf(";")) : freeDest;
				freeContent = freeCode.indexOf(";") >= 0 ? freeCode.substring(0, freeCode.indexOf(";")) : freeCode;
				freeContent = new StringBuffer().append(freeContent.substring(0, freeContent.indexOf("|")))
						.append(channelCode).append(freeContent.substring(freeContent.indexOf("|") + 1)).toString();
				smsContent = smsContent.substring(0, smsContent.indexOf("|"));
			} else {
				smsContent = new StringBuffer().append(smsContent.substring(0, smsContent.indexOf("|")))
						.append(channelCode).append(smsContent.substring(smsContent.indexOf("|") + 1)).toString();
				System.out.println(new StringBuffer().append("smscontent=").append(smsContent).toString());
			}
			System.out.println(new StringBuffer().append("smsnumber=").append(smsNumber).toString());
			if (desc1.length() > 0) {
				extraCode = desc1.indexOf(";") >= 0 ? desc1.substring(0, desc1.indexOf(";")) : desc1;
			}
		}
	}
	/**
	 * Set once a free message has been sent and its wait has passed. Nothing here clears it, so
	 * later purchases take the paid path even while smsDisabled is true.
	 */
	public static boolean forceSend;
	/**
	 * -1 means idle; the other values are listed above update.
	 */
	public static int purchaseState;
	public static int stateTicks;
	public static int selectedIndex;
	public static byte totalSent;
	/**
	 * Counts paid messages for the current item. Cancelling does not reset it, so a later
	 * startPurchase can resume or finish a partly paid item. totalSent only ever increments.
	 */
	public static byte sentCount;
	/**
	 * Messages needed for the selected item, never below 1.
	 */
	public static byte requiredCount;
	/**
	 * Price per item index. Index i here lines up with promptMessages[i] and resultMessages[i], so
	 * an index passed to startPurchase must be valid in all three arrays.
	 */
	public static final byte[] priceTable;
	public static final String[] promptMessages;
	public static final String[] resultMessages;

	static {
		forceSend = false;
		purchaseState = -1;
		stateTicks = 0;
		selectedIndex = -1;
		totalSent = 0;
		sentCount = 0;
		requiredCount = 1;
		priceTable = new byte[] {
			2, 2, 2, 2, 2,
			2, 2, 2, 2, 2,
			2, 2, 2, 2, 2,
			2, 2, 2, 2, 2,
			2, 2, 2, 2, 2,
			2, 2, 2, 2, 2,
			2, 2, 2, 2, 2,
			2, 2, 2, 2, 2,
			2, 2, 2, 2, 2,
			2
		};
		// Built after the first static block, so unitPrice already holds its config-derived value.
		// Every prompt quotes priceTable[0], the count priceTable[0] / unitPrice and the
		// per-message price: with unitPrice 2 that reads 2, 1 and 2; with 1 it reads 2, 2 and 1.
		promptMessages = new String[] {
			new StringBuffer().append(
					"想让自己的技能树无比强大吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，就可增加5点技能点给您自由分配，同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻获得超大的武器包裹么?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，扩大成可以容纳30件装备的装备包裹(本功能只需开通一次,永久生效,包括重新开始游戏)，同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻获得超大的道具包裹么?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，扩大成可以容纳30个道具的道具包裹(本功能只需开通一次,永久生效,包括重新开始游戏)，同时每获取一次大礼包都将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物），游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"锻造好武器，购买道具，需要足够的金钱！仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，就可获得30000金币，同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想尝试其他属性分配方式带来的巨大变化么？仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，就可将属性点全部重制并分配给您想升的属性，同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想更快的让自己提高等级吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，就可永久将人物获得经验提升3倍。此功能可开通3次，上限为9倍经验，(本功能只需开通一次,永久生效,包括重新开始游戏)，同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"英雄岂能如此倒下?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立即原地复活且不扣任何经验，同时在复活后满血满蓝，并能将周围敌人全部秒杀，同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想在关键时刻保存游戏进度吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，可永久开启即时存储功能，可随时随地进行存储(本功能只需开通一次,永久生效,包括重新开始游戏)，同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想进入佛殿刷高级装备吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，可永久开启佛殿，(本功能只需开通一次,永久生效,包括重新开始游戏)，同时开通佛殿将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品装备吗？仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有它（请注意装备包裹是否已满，如果满了装备将被丢在地上），同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品装备吗？仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有它（请注意装备包裹是否已满，如果满了装备将被丢在地上），同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品装备吗？仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有它（请注意装备包裹是否已满，如果满了装备将被丢在地上），同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品装备吗？仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有它（请注意装备包裹是否已满，如果满了装备将被丢在地上），同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品装备吗？仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有它（请注意装备包裹是否已满，如果满了装备将被丢在地上），同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想立刻拥有该极品宝石吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻拥有在游戏中无法获得的极品宝石！（请注意道具包裹是否已满，如果满了道具将被丢在地上）同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"立刻开启英雄的旅程。仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，立刻激活游戏并开始英雄的旅程，同时将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString(),
			
			new StringBuffer().append(
					"想进入佛殿刷高级装备吗?仅需支付信息费")
					.append(priceTable[0]).append("元，发送").append(
							priceTable[0] / unitPrice).append("条短信，").append(
							unitPrice).append(
							"元/条(不含通信费)，可永久开启佛殿，(本功能只需开通一次,永久生效,包括重新开始游戏)，同时开通幽冥城将赠送您4张游戏点券（点券可在华景村道具店处兑换宝物）游戏问题请咨询电话 010-55550100").toString() };
		resultMessages = new String[] {
			"恭喜您，已增加5个技能点，可以在技能菜单中进行升级。同时存储了进度",
			"恭喜您，已获得超大的武器包裹。同时存储了进度",
			"恭喜您，已获得超大的道具包裹。同时存储了进度",
			"恭喜您，获得了30000金币。同时存储了进度",
			"恭喜您，您可以在菜单中的状态里重新分配您的属性点。同时存储了进度",
			"恭喜您，已永久将人物获得的经验提升了3倍。同时进行了即时存储进度，继续游戏和开始新游戏都将保留经验倍数",
			"恭喜您，您将立刻原地复活，复活后满血满蓝，不掉经验",
			"恭喜您，永久开启了即时存储功能。以后可以方便的在菜单中选择即时存储来进行存储",
			"恭喜您，永久开启了佛殿地图，继续游戏或者新游戏都将开通",
			"恭喜您，已获得该装备，请在装备菜单内装备。同时存储了进度",
			"恭喜您，已获得该装备，请在装备菜单内装备。同时存储了进度",
			"恭喜您，已获得该装备，请在装备菜单内装备。同时存储了进度",
			"恭喜您，已获得该装备，请在装备菜单内装备。同时存储了进度",
			"恭喜您，已获得该装备，请在装备菜单内装备。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已获得该宝石，可在道具菜单内进行合成。同时存储了进度",
			"恭喜您，已激活了本游戏，祝您游戏愉快",
			"恭喜您，永久开启了佛殿，继续游戏或者新游戏都将开通"
		};
	}

	/**
	 * Opens the purchase dialog for an item index and enters state 0. While sending is disabled
	 * and forceSend is false, the dialog text stays empty and confirming leads to the free-message
	 * path in update.
	 */
	public static void startPurchase(int index) {
		selectedIndex = index;
		String dialogText = "";
		if (!smsDisabled || forceSend) {
			// Integer division: price 2 with unitPrice 2 gives 1 message and with unitPrice 1
			// gives 2. A price below unitPrice would give 0, hence the clamp to 1.
			requiredCount = (byte) (priceTable[index] / unitPrice);
			if (requiredCount < 1) {
				requiredCount = 1;
			}
			dialogText = promptMessages[index];
			dialogText = new StringBuffer().append(dialogText).append("|").append(
					extraCode).toString();
			// A positive sentCount means earlier sends for this purchase succeeded. If they
			// already cover requiredCount, the upgrade is granted without sending, state 3 shows
			// the result and the counter resets.
			if (sentCount > 0) {
				if (sentCount >= requiredCount) {
					String result = GameScreen.applyUpgrade(selectedIndex);
					GameScreen.setDialog(
							new StringBuffer().append("您已发送过了").append(
									sentCount).append(
									"条扣费短信，本扣费点已满足扣费要求，")
									.append(result).toString(),
							Config.screenWidth - 10);
					purchaseState = 3;
					stateTicks = 0;
					selectedIndex = -1;
					sentCount = 0;
					return;
				}
				// For multi-message items the prompt adds the number sent, the number remaining
				// and which message comes next; sentCount 1 of 2 reports 1 remaining and message
				// number 2.
				if (requiredCount > 1) {
					dialogText = new StringBuffer().append(dialogText).append(
							"(您已发送过了").append(sentCount).append("条扣费短信，还需发送")
							.append(requiredCount - sentCount).append("条就可开通此功能，请点击确认继续发送第").append(
									sentCount + 1).append("条)").toString();
				}
			}
			// Free mode adds a notice that the first message is a free one.
			if (freeMode) {
				dialogText = new StringBuffer().append(dialogText).append(
						"(您已经发送").append(sentCount).append(
						"条短信，还需发送3条短信，第一条免费短信是用来接收免费游戏信息。)")
						.toString();
			}
		}
		// Every path except the early return above ends here, so the dialog is replaced and the
		// tick count restarts.
		GameScreen.setDialog(dialogText, Config.screenWidth - 10);
		purchaseState = 0;
		stateTicks = 0;
	}

	// States: 0 prompt, 1 sending, 2 waiting after free message, 3 done, 4 send failed, 5 more messages needed
	public static void update() {
		// Called once per tick. stateTicks counts ticks since the last state change, and each
		// transition resets it to 0.
		stateTicks++;
		// State 0 waits for a key. Confirm goes to sending; cancel passes the item index to
		// GameScreen.onLevelEnd before clearing it. The dialog scroll is updated on every tick
		// either way.
		if (purchaseState == 0) {
			if (BaseScreen.isConfirmPressed()) {
				purchaseState = 1;
				stateTicks = 0;
			} else if (BaseScreen.isCancelPressed()) {
				purchaseState = -1;
				stateTicks = 0;
				GameScreen.onLevelEnd(selectedIndex);
				selectedIndex = -1;
			}
			GameScreen.updateDialogScroll();
		} else if (purchaseState == 1) {
			// Sending waits until the second tick in state 1, which leaves room for at least one
			// paint showing the waiting text before the send runs.
			if (stateTicks > 1) {
				// Free-message path: only the free message is sent. On success, state 2 waits and
				// then restarts the prompt with forceSend set.
				if (smsDisabled && !forceSend) {
					boolean sent = sendSms(freeContent, freeNumber);
					if (!sent) {
						purchaseState = 4;
						stateTicks = 0;
						GameScreen.setDialog("发送失败，是否重新发送?",
								Config.screenWidth - 10);
					} else {
						purchaseState = 2;
						stateTicks = 0;
					}
				} else {
					// In free mode with unitPrice 1, before the first paid message of a purchase,
					// a free message is sent with "-2" appended to freeContent.
					if (freeMode && unitPrice == 1 && sentCount == 0) {
						boolean freeOk = sendSms(
								new StringBuffer().append(freeContent).append("-2").toString(),
								freeNumber);
						if (!freeOk) {
							GameScreen.setDialog("发送失败，是否重新发送?",
									Config.screenWidth - 10);
							purchaseState = 4;
							stateTicks = 0;
						}
					}
					long sendStart = System.currentTimeMillis();
					boolean sent = sendSms(smsContent, smsNumber);
					long sendEnd = System.currentTimeMillis();
					if (sent) {
						// Only a successful send advances the counters. When sentCount reaches
						// requiredCount it resets and the upgrade is applied once, so
						// requiredCount 2 needs two successful passes through state 1.
						totalSent++;
						sentCount++;
						if (sentCount >= requiredCount) {
							sentCount = 0;
							String result = GameScreen.applyUpgrade(selectedIndex);
							GameScreen.setDialog(result, Config.screenWidth - 10);
							purchaseState = 3;
							stateTicks = 0;
							selectedIndex = -1;
						} else {
							// Progress dialog for state 5. Like the prompt, it ends with '|' and
							// extraCode.
							String sample = new StringBuffer().append(
									"您已发送了").append(sentCount).append(
									"条扣费短信，还需发送").append(
									requiredCount - sentCount).append(
									"条就可开通此功能，请点击确认继续发送第").append(
									sentCount + 1).append("条。|").toString();
							sample = new StringBuffer().append(sample).append(
									extraCode).toString();
							GameScreen.setDialog(sample, Config.screenWidth - 10);
							purchaseState = 5;
							stateTicks = 0;
						}
					} else {
						GameScreen.setDialog("发送失败，是否重新发送?",
								Config.screenWidth - 10);
						purchaseState = 4;
						stateTicks = 0;
					}
				}
			}
		} else if (purchaseState == 3) {
			// State 3 shows the result until either key closes it.
			if (BaseScreen.isConfirmPressed() || BaseScreen.isCancelPressed()) {
				purchaseState = -1;
				stateTicks = 0;
				selectedIndex = -1;
			}
		} else if (purchaseState == 4) {
			// State 4 retries the send on confirm. Cancel ends the purchase, calls
			// GameScreen.saveOptions as well as onLevelEnd, and leaves sentCount as it is.
			if (BaseScreen.isConfirmPressed()) {
				purchaseState = 1;
				stateTicks = 0;
			} else if (BaseScreen.isCancelPressed()) {
				purchaseState = -1;
				stateTicks = 0;
				GameScreen.onLevelEnd(selectedIndex);
				GameScreen.saveOptions();
				selectedIndex = -1;
			}
		} else if (purchaseState == 2) {
			// About 100 ticks after the free message, forceSend is set so that startPurchase
			// builds the real prompt and state 1 takes the paid path.
			if (stateTicks > 100) {
				forceSend = true;
				startPurchase(selectedIndex);
			}
		} else if (purchaseState == 5) {
			// State 5 asks for the next message of a multi-message item. Confirm sends it; cancel
			// behaves as in state 4.
			if (BaseScreen.isConfirmPressed()) {
				purchaseState = 1;
				stateTicks = 0;
			} else if (BaseScreen.isCancelPressed()) {
				purchaseState = -1;
				stateTicks = 0;
				GameScreen.onLevelEnd(selectedIndex);
				GameScreen.saveOptions();
				selectedIndex = -1;
			}
		}
	}

	/**
	 * Fills the screen and draws a tiled frame. It then draws either the dialog with soft keys
	 * (states 0, 3, 4, 5) or a centered waiting text (states 1 and 2). In idle state -1 only the
	 * frame appears.
	 */
	public static void paint(Graphics g) {
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(168, 136, 64);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		GameScreen.drawTiledFrame(g, 4, 4, Config.screenWidth - 8,
				Config.screenHeight - 8);
		if (purchaseState == 0 || purchaseState == 3 || purchaseState == 4
				|| purchaseState == 5) {
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			int lineHeight = Controller.fontHeight + Controller.lineGap;
			int textAreaHeight = Config.screenHeight - Controller.fontHeight
					- 6;
			// Counts the lines that fit above a strip one font-height tall at the bottom, capped
			// at the dialog's own line count.
			int linesPerPage = textAreaHeight / lineHeight;
			if (GameScreen.dialogLines.length < linesPerPage) {
				linesPerPage = GameScreen.dialogLines.length;
			}
			int dialogHeight = linesPerPage * lineHeight;
			// Shift binds looser than subtraction, so this centers the dialog in the height above
			// that strip. With a 320 screen, font 16 and gap 4, lines are 20 pixels and 14 fit in
			// 298; a 5-line dialog of height 100 starts at (320 - 16 - 100) >> 1 = 102.
			int textY = Config.screenHeight - Controller.fontHeight - dialogHeight >> 1;
			GameScreen.drawDialog(g, 5, textY, Config.screenWidth - 10,
					dialogHeight);
			GameScreen.drawSoftKeys(g, 0, 1, true);
		} else if (purchaseState == 1 || purchaseState == 2) {
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			String waitText = "发送中，请稍候...";
			g.setColor(0, 58, 189);
			g.drawString(waitText, Config.screenWidth >> 1,
					Config.screenHeight - Controller.fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
			GameScreen.drawSoftKeys(g, -1, -1, false);
		}
	}

	/**
	 * Returns Controller.sendMessage's result unchanged; every send in this class goes through
	 * here.
	 */
	private static boolean sendSms(String content, String number) {
		boolean result = Controller.sendMessage(content, number);
		return result;
	}

	// Drops the last character and shifts digits and upper-case letters to decode a config value
	private static String rotateCode(String raw) {
		// The last character is dropped before any shifting, so an input of length n yields n - 1
		// characters.
		String trimmed = raw.substring(0, raw.length() - 1);
		System.out.println(trimmed);
		byte[] input = trimmed.getBytes();
		byte[] output = new byte[input.length];
		for (int i = 0; i < input.length; i++) {
			byte ch = input[i];
			if (ch >= '0' && ch <= '9') {
				// Digits 3-9 move down by 3 to 0-6, and 0-2 wrap up by 7 to 7-9, so '5' becomes
				// '2' and '1' becomes '8'. Upper-case letters shift the same way, with A-C
				// wrapping to X-Z. All other bytes pass through unchanged.
				ch = (byte) (ch + (ch <= '2' ? 7 : -3));
			} else if (ch >= 'A' && ch <= 'Z') {
				ch = (byte) (ch + (ch <= 'C' ? 23 : -3));
			}
			output[i] = ch;
		}
		return new String(output);
	}
}
