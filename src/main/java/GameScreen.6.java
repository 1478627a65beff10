import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * 游戏主画面 — HUD（侧边工具栏、底部技能栏、提示气泡）及玩家受击处理
 */
public final class GameScreen extends BaseScreen
        implements CommandListener, PlayerListener {

    public static boolean bViewedHelp = false;
    public static byte act = -1;
    public static byte swarm = 0;
	
	// 图片资源
	public static Image[] sprites2 = new Image[35];
	public static int counter2 = 0;
	
	public static boolean isBattleOver = false;
	
	// 玩家状态
	public static short jinbi = 0;
	public static short level = 1;
	public static int nExp = 0;
	/**
	 * These start at 1 because the HUD bars divide by them.
	 */
	public static int expMax = 1;
	public static short hp = 0, hpMax = 1;
	public static short armor = 0;
	public static short ammo = 0;
	
	public static int[][] heroContainer = new int[5][4];
	public static int[] heroSkill_id = new int[4];//玩家的技能id组
	public static int[] heroSkill_timer = new int[4];
	public static int[][] sideToolContainer = new int[2][2];
	
	public static Image tempImage = null;
	public static int nChatOverTime = -1;
	public static byte nGetNpcTalk = 0;
	public static int com = 0;

	/** 计算怪物对玩家造成的伤害，含随机浮动与技能减免 */
	private static int computeDamage(int enemy) {

		short nAttack = Engine.monsterData[10*enemy+1];
		short defence_b = Engine.monsterData[10*enemy+4];

		// Armor gives a percent cut of armor/(armor+100), kept in fixed point. With armor 100 the
		// cut is 50, so an attack of 40 gives NR = (4000-2000)/100 = 20.
		int NR = (nAttack*100 - nAttack*(short)(armor*10000*100/(armor+100)/10000))/100;
		int upward = (Tools.random(0, 2)==0)?1:0;
		int range = NR>>3;
		// Keep at least some spread when NR/8 is 0 or 1.
		if (range<=1) {
			range = 2;
		}
		int swing = Tools.random(0, range);
		// When armor cancels the whole attack, a small random value is still dealt.
		int bHurt = NR<=0 ? Tools.random(0, 2) : (upward==1 ? NR+swing : NR-swing);

		// The monster's defence type picks which skill level cuts the damage, as a percent. Skill
		// level 0 means no cut. Each type's values are a block of 9 that starts at 153, 162 or
		// 171.
		switch(defence_b){

        case 0:
        break;
		case 1:
		bHurt = GameData.byteBuffer[17]>0?(bHurt - (bHurt*GameData.skillValues[153 + (GameData.byteBuffer[17]-1)])/100):bHurt;
		break;
		case 2:
		bHurt = GameData.byteBuffer[18]>0?(bHurt - (bHurt*GameData.skillValues[162 + (GameData.byteBuffer[18]-1)])/100):bHurt;
		break;
		case 3:
		bHurt = GameData.byteBuffer[19]>0?(bHurt - (bHurt*GameData.skillValues[171 + (GameData.byteBuffer[19]-1)])/100):bHurt;
		break;

		}

		return bHurt;

	}

	public static void tryPurchase(Actor mons){

		// State 24 is the death state set in applyPurchase, so a dead player takes no further
		// hits.
		if(Scene.player.state == 24){
		}else{

			int p = Tools.random(1, 101);
			byte nAttack_Kind = mons.type;
			short  damage_Lack = Engine.monsterData[10*nAttack_Kind+3];

			// The hit misses when the roll is below ammo minus the monster's value at offset 3.
			// Monster records are 10 shorts per type.
			if(p<(ammo-damage_Lack)){
				Scene.addEffect(-1, -1, -5,0, 0, 0xffff8010, 0, Scene.player.posX, Scene.player.posY);	//Attack failed
			}else{
				// Turn the player to face the attacker: the opposite of 8 directions, for example
				// 6 becomes 2.
				Scene.player.setDirection((byte)((mons.getDirection()+4)&7));
				Scene.player.setState(18, false);
				Scene.addEffect(-1, -1, 4, 0, 0, 0xffff8010, 0, Scene.player.posX, Scene.player.posY);
				applyPurchase(mons.type);
			}

		}

	}
	private static void applyPurchase(int enemy) {
		int bHurt = 0;
		// The hit pose and effect have already played. This only skips the damage.
		if (bViewedHelp) return;
		bHurt  = 	computeDamage(enemy);
		
		Scene.player.addHp(-bHurt);
		((Actor) Scene.player).actionTimer = 0;
		Scene.addEffect(-1, -1, -3,bHurt, 0, 0xffff8010, 0, Scene.player.posX, Scene.player.posY);
		if(Scene.player.hp<=0){
		Scene.player.setState(24, true);
		Scene.player.setFrame(0);
		}
		
		// Any hit that gets this far cancels auto-moving and auto-attack.
		if(Scene.isAutoMoving())
		Scene.setAutoMoving(false);
		Scene.setAutoAttack(false);

	}
    public static void showMessage(byte mark , int game){
        com = game;
        nGetNpcTalk =mark;
        nChatOverTime =0;
    }

	private static void drawMessage(Graphics g){

		// The bubble lives for 21 drawn frames after showMessage sets 0. Unknown kinds still
		// advance the timer but draw nothing.
		if(nChatOverTime!=-1){
			nChatOverTime++;
			if(nChatOverTime>20) nChatOverTime =-1;			
			String name = null;
			
			if(nGetNpcTalk==0) {
				name = new StringBuffer().append(GameData.shopMessages[0]).append(com).append(GameData.shopMessages[1]).toString();
			}else if( nGetNpcTalk==1 ){
				// Item texts are stored two per item, so the name is at the even index.
				name = new StringBuffer().append(GameData.shopMessages[0]).append(Engine.itemTexts[com<<1]).toString();
			}else if( nGetNpcTalk==2 ){
				name = new StringBuffer().append(GameData.shopMessages[0]).append(Engine.equipNames[com]).toString();
			}else if(nGetNpcTalk==3) {
				name = GameData.shopMessages[2];
			}else if(nGetNpcTalk==4) {
				name = GameData.shopMessages[3];
			}else if(nGetNpcTalk==5) {
				name =GameData.shopMessages[4];
			}else if(nGetNpcTalk==6){
				name=GameData.shopMessages[5];
			}else if(nGetNpcTalk==7){
				String location="未知区域";
				if(Scene.mapId>=0&&Scene.mapId<GameData.locationNames.length){
					location=GameData.locationNames[Scene.mapId];
				}
				name=location;
			}else
				return;
			int bWidth = Tools.font.stringWidth(name)+6, bHeight=Tools.lineHeight+Tools.padding, bX = (Engine.screenWidth-bWidth)>>1, bY = Engine.screenHeight-65;
			g.setClip(0,0,Engine.screenWidth,Engine.screenHeight);
			Tools.drawFrame(g, bX, bY, bWidth, bHeight);//绘制背景
			g.setClip(0,0,Engine.screenWidth,Engine.screenHeight);
			int altC= 5781512;
			// Equipment name color cycles with com%3. A negative com keeps the default color.
			if(nGetNpcTalk==2){
				if(com%3==0)altC=0xffffff;
				else if(com%3==1)altC=0x54a6;
				else if(com%3==2)altC=0xff00ff;
			}
			
			Tools.drawOutlinedText(g, name, Engine.screenWidth>>1, bY+(Tools.padding>>1), 
					0x11, 0xb89868, 
							altC, 0);
		}
	}

/** 滑动面板状态 */
public static int panelState = 1;
public static int panelStep = 0;

// panelState: 0：无面板
//            1：完全拉下
// 			  2：拉下中
// 			  3：拉上中

public static byte popup = 0;
public static byte headChange2 = 0;

private static void beginSlideIn(){
	if(panelState!=1&&panelState!=2){
		panelState = 2;
		panelStep = 0;
	}
}

/**
 * Passing true hides the panel at once. Passing false starts a slide up unless it is already
 * hidden or going up.
 */
private static void beginSlideOut(boolean aright){
	if(aright){
		if(panelState != 0)
		panelState = 0;
	}else{
		if(panelState != 0&&panelState != 3){
			panelState = 3;
			panelStep = 0;
		}
	}
}

/**
 * A panelStep of -1 means idle. After 8 steps, state 2 ends as 1 and every other state ends as 0.
 */
private static void advanceSlide(){
	if(panelStep!=-1){
	panelStep++;
	if(panelStep>=8){
		panelStep = -1;
		panelState = panelState==2?1:0;
	}
	}
}

    private void drawPanel(Graphics cg) {
		if(Scene.isHudHidden()) return;
		if(panelState==0) return;
		
		int offset = 0;
		// 12 = 96/8
		if(panelState==2)offset = -98;
		if(panelState==2||panelState==3)offset += panelState==3?-panelStep*12:panelStep*12;
		else if(panelState==1)offset = 0;
		
		cg.setClip(0, 0, Engine.screenWidth,Engine.screenHeight);
		// Anchor 20 is TOP|LEFT.
		cg.drawImage(sprites2[8], 0, offset, 20);
		
		int temp = Scene.player.hp*46/Scene.player.maxHp;
		cg.setColor(0xff0000);
		drawImageClipped(cg, sprites2[27], 28, 15+offset, 0, 0, temp, 4);
		temp = hp*44/hpMax;
		drawImageClipped(cg, sprites2[34], 26, 22+offset, 0, 0, temp, 2);

		temp = nExp*38/expMax;
		drawImageClipped(cg, sprites2[29], 32, 27+offset, 0, 0, temp, 2);
		cg.setClip(0, 0, Engine.screenWidth,Engine.screenHeight);
		drawDigits(cg,27,28+offset,String.valueOf(level),1,1);//user level
		
		cg.setClip(0, 0, Engine.screenWidth,Engine.screenHeight);
		int stretch = 0;
		// The bottom bar moves 3 px per step, up to 24 px below its resting place.
		if(panelState==3||panelState==2)stretch = 3*panelStep;
		temp = Engine.screenHeight-27;
		if(panelState==3) temp+=stretch;
		else if(panelState==2)temp+=(24-stretch);
		cg.drawImage(sprites2[28],12,temp,20);
		cg.drawImage(sprites2[33],Engine.screenWidth-46,temp-33,20);
		
		drawSkillSlot(cg, 35, temp, 0);
		drawSkillSlot(cg, 58, temp, 1);
		drawSkillSlot(cg, 81, temp, 2);
		drawSkillSlot(cg,104,temp,3);
		// 右下
		drawSideSlot(cg, Engine.screenWidth-27, temp-29, 0);
		drawSideSlot(cg, Engine.screenWidth-42, temp-2, 1);
		
		if( tempImage != null ){
			int width = tempImage.getWidth();
			drawBanner(cg, Engine.screenWidth-width-4, 0);
		}
		
		if( sprites2[22]!=null ){
			if( popup>0 ){
			int x = Engine.screenWidth-sprites2[22].getWidth()-10,x2=0,x3=0;
			if(headChange2==0)x2=5;
			else if(headChange2==1)x2=3;
			else if(headChange2==2)x2=1;
	
			// The digits bounce 5, 3, then 1 px over the first frames. The popup clears after 11
			// frames.
			if(headChange2==0)x3=2;
			drawImageClipped(cg, sprites2[22], x+x3, 66, 0, 0,sprites2[22].getWidth(), sprites2[22].getHeight() );
			x+=4;
			// Digits are 11 px wide in the strip. Values of 100 or more draw no digits.
			if( popup< 10 ) drawImageClipped(cg, 
					sprites2[23], x, 65-x2, popup*11, 0, 11, 17);
			else if(popup <100){
				drawImageClipped(cg, sprites2[23], x, 65-x2, ((int)popup%10)*11, 0, 11, 17);
				drawImageClipped(cg, sprites2[23], x-12, 65-x2, ((int)popup/10)*11, 0, 11, 17);
			}
			headChange2++;
			if(headChange2>10){
				headChange2 =0;
				popup = 0;
			}
			}
                   }
		drawMessage(cg);
	}
	

	private static void drawTiledFrame(Graphics cg, int x, int y, int aw, int ah){
		int xTimes = (aw-sprites2[31].getWidth()*2)/16, yTimes = (ah-sprites2[24].getHeight()*2)/10;
		cg.setClip(x, y, aw, ah);
		cg.setColor(0xECD4AC);
		cg.fillRect(x, y, aw, ah);
		// Narrower frames get only the plain fill, with no border.
		if(aw<Engine.screenWidth-5) return;
		cg.drawImage(sprites2[24], x, y, 20);
		for( int xx = 1; xx<=xTimes; xx++)cg.drawImage( sprites2[31], x+xx*16, y ,20);
		cg.drawImage( sprites2[32], aw-sprites2[32].getWidth(), y ,20);

		for( int yy = 0; yy<=yTimes; yy++){
			BaseScreen.drawRegion(cg, sprites2[31], 0, 0, 16, 8, 
					4, x, 
					 y+sprites2[24].getHeight()+yy*sprites2[31].getHeight(), 20 );
	       }
	       for( int xx = 1; xx<=xTimes; xx++)
	       	BaseScreen.drawRegion( cg, sprites2[31], 0, 0, 16, 8, 
	       			1, 
	       			x+xx*16, y+ah-8 , 20);
	       

	       for( int yy = 0; yy<=yTimes; yy++)
	    	   BaseScreen.drawRegion( cg, sprites2[31], 0, 0, 16, 8, 7, aw-
	    			   sprites2[31].getHeight() , y+
				sprites2[24].getHeight()+yy*sprites2[31].getHeight(), 20);
	       
	     BaseScreen.drawRegion( cg, sprites2[24], 0, 0, 16, 8, 
	    		 1, x, y+ah-8 , 20);
	     BaseScreen.drawRegion( cg, sprites2[32], 0, 0, 16, 8, 
	    		 1,  aw - 
	    		 sprites2[32].getWidth(), y+ah-8 , 20);
	}

	private static void drawSkillSlot(Graphics g, int x, int y, int id){
		
		int skillID = heroSkill_id[id];
		g.setClip(0,0, Engine.screenWidth, Engine.screenHeight);
		
		if(skillID!=-1){
			// The slot is black when hp covers the skill's cost, red when it does not, and grey
			// when the slot is empty.
			if(hp>=GameData.skillData[skillID*4+2])g.setColor(0);
			else g.setColor( 157, 8, 13 );
		}
		else g.setColor( 53, 55, 68 );
		
		g.fillRect(x, y+4, 20, 20);
		y+=4;
		if(skillID!=-1)drawSlotIcon(g, x+2, y+2, skillID);
		g.setClip(x, y, 20, 20);
		
		if(skillID!=-1&&heroSkill_timer[id]!=-1){
			heroSkill_timer[id]++;
			// Cooldown is the skill's table value times 10 frames, cut by a percent when
			// byteBuffer[21] is set. For example, 3 gives 30 frames, or 24 with a 20% cut. The
			// timer is raised before the compare, so a total of 0 resets the timer and never
			// reaches the division.
			int totalTime = GameData.skillData[skillID*4+1]*(10);
			if(GameData.byteBuffer[21]>0)totalTime -= (totalTime*GameData.skillValues[189 + (GameData.byteBuffer[21]-1)])/100;
			if(heroSkill_timer[id]>totalTime){
				heroSkill_timer[id] = -1;
			}else{
			// The arc shows the remaining fraction and starts at 90 degrees (top). With timer 12
			// of 24 frames it sweeps 180 degrees.
			int degree = 360-(360*(int)(heroSkill_timer[id])/totalTime);
			g.setColor(0);
			if(degree>0)g.fillArc(x-5, y-5, 30, 30, 90, degree);
			}
		}

		int outWidth = 1;
		if(id==0){
			outWidth =1;
		}else if(id==1){
			outWidth = 3;
		}else if(id==2){
			outWidth = 7;
		}else if(id==3)outWidth = 9;

		x-=2;
		y-=2;
		g.setClip(x, y, 6, 7);
		// Each slot shows a 6 px column of the key label strip.
		g.drawImage(sprites2[9], x-6*outWidth,y, 20);
	}
	
	 public static void drawSlotIcon(Graphics g, int x, int y, int id){
		         g.setClip(x, y, 16, 16);
		           g.drawImage(sprites2[5],
		        		x,y-(int)id*16,20);
	     }

	 private static void drawSideSlot(Graphics g, int x, int y, int id){
		 
		 int nValue = sideToolContainer[id][0];
		 int nCount = sideToolContainer[id][1];
		 g.setClip(0,0, Engine.screenWidth, Engine.screenHeight);
		 x+=3;
		 y+=3;
		 g.setClip(x, y, 20, 20);
		if(nValue!=-1){
			 drawCellIcon(g, x+2,  y+2, nValue);
			 if(nCount>1){
				 drawCount( g, x+2+15+1, y+2+15+1, nCount);
			 }
		 }
		
		x-=2;
		y-=2;
		 if(id==0){
			 g.setClip(x, y, 7, 7);
			 g.drawImage(sprites2[9], x-60,y, 20);
		 }else if(id==1){
			 g.setClip(x, y, 7, 7);
			 g.drawImage(sprites2[9], x-67,y, 20);
		 }else return;
	 } 
      
	  private static void drawGauge(Graphics g, int bX, int bY, int bWidth, int bHeight, 
			 int now, int max, int offsetY){
		 g.setClip(0,0,Engine.screenWidth,Engine.screenHeight);
		 	g.setColor(0x89494E);		
		 	g.fillRect(bX, bY, bWidth, bHeight);
		 	
		 	g.setColor(0xD5A548);
			bHeight -= 2;
			
			if(max<=0)max = 1;
			int height = (int)(now*(bHeight))/max;
			if( height>bHeight) height = bHeight;
			int sy2 = 0, cutY=0;
			if( now<max ){
			// Fixed point with 10 fraction bits, so the per-unit step is not lost to integer
			// division.
			sy2 = (int)((bHeight-height)<<10)/(max-now);
			cutY = bHeight - height - ((sy2*(max-now))>>10);
			}
			if( now+offsetY<max ) cutY =0;
			
			// sy2 is the thumb travel per scroll unit, in 1/1024 px. With track 98, now 10 and max
			// 40, height is 24 and sy2 is 2525, so offsetY 30 moves the thumb 73 px. The rounding
			// remainder cutY (1 px here) is added only when scrolled to the end.
			g.fillRect(bX+1,bY+1+(((sy2*offsetY))>>10)+cutY, bWidth-2, height);			

	}
	  /** 竖直滚动条 */
	  public static void drawVerticalGauge(Graphics g, int bX, int bY, int bWidth, int bHeight, 
				 int now, int max, int offsetY){

		 		g.setClip	(0,0,Engine.screenWidth,Engine.screenHeight);
		 	g.setColor(0x6472);		
		 	g.fillRect(bX, bY, bWidth, bHeight);
		 	g.setColor(0xFFFFFF);
			bWidth--;
			bHeight--;
			g.drawRect(bX, bY, bWidth, bHeight);			
			g.drawRect(bX, bY, bWidth, 6);
			g.drawRect(bX, bY+bHeight-6, bWidth, 6);

			g.drawLine(bX+1+((bWidth-3)>>1), bY+3, bX+((bWidth-3)>>1)+3, bY+3);
			g.drawLine(bX+1+((bWidth-3)>>1)+1, bY+2, bX+1+((bWidth-3)>>1)+1, bY+4);
			
			g.drawLine(bX+1+((bWidth-3)>>1), bY+bHeight-6+3, bX+((bWidth-3)>>1)+3, bY+bHeight-6+3);
			g.drawLine(bX+1+((bWidth-3)>>1)+1, bY+bHeight-6+2, bX+1+((bWidth-3)>>1)+1, bY+bHeight-6+4);

			bHeight-=15;			
		    g.setColor(0xFFFFFF);
			if(max<=0)max = 1;
			int height = (int)(now*(bHeight))/max;
			if( height>bHeight) height = bHeight;
			int sy2 = 0, cutY=0;
			if( now<max ){
			sy2 = (int)((bHeight-height)<<10)/(max-now);//((10bit(*1024))..)
			cutY = bHeight - height - ((sy2*(max-now))>>10);
			}
			if( now+offsetY<max ) cutY =0;
			g.fillRect(bX+2,bY+8+(((sy2*offsetY))>>10)+cutY, bWidth-3, height);

		}

    private static void drawColoredText(Graphics g, String str, int x, int y, int anchor, boolean highlight){
    	g.setClip(0,0,Engine.screenWidth,Engine.screenHeight);
    	int color = 0x583808;
    	if(highlight)color = 0xA08048;
    	g.setColor(color);
    	BaseScreen.drawText(g, str, x, y, anchor, true);
    }
    
    public static void drawNumber( Graphics g , 
    		int xPos,int yPos, int N, int colorID, int big_size) {
    	
    	int height_size = 16;
    	if(big_size==1)height_size = 21;
    	yPos-=height_size;
    	
    	// The length counts a minus sign. Negative remainders are skipped, so negative numbers
    	// lose their digits.
    	int len = String.valueOf(N).length();
    	// This gives the x of the rightmost digit, with digits 17 px apart and centered on xPos.
    	// For 3 digits at x 100, it starts at 108.
    	int startX = xPos<<1;
		startX-=17;
		startX+=(17*(len-1));
		startX>>=1;
    	
    	for( int i = len-1; i>=0; i--){
    		int aIndex = N%10;
    		if( aIndex<0){}
    		else{
            g.setClip(startX, yPos, 16, height_size);
            g.drawImage(big_size==1?sprites2[19]:sprites2[17], 
            		startX-aIndex*16, (yPos-colorID*height_size), 20);
    		}
            startX-=17;
            N/=10;
    	}
    }

    private static void drawDigits( Graphics g , int xPos, int yPos,
    		String str, int align_dir, int colorID){
    	
       int len = str.length();
	   // -1 ends the text at xPos, 0 centers it, and 1 starts it at xPos. A space is skipped but
	   // still takes 8 px.
	   int startX = align_dir==-1?xPos-8:
	       (align_dir==0?((xPos<<1)-8+(8*(len-1)))>>1:xPos+(8*(len-1)));
	 
    	for( int i = len-1; i>=0; i--){
    		int aIndex = str.charAt(i)==' '? -1:(str.charAt(i)-'0');
    		if( aIndex>=0){
            g.setClip(startX, yPos, 7, 7);
            g.drawImage(sprites2[30], startX-aIndex*7, (yPos-colorID*7), 20);
    		}
            startX-=8;
    	}
    }
    
    
    public static void drawSymbols( Graphics g , int xPos,int yPos, 
    		String str, int align_dir, int colorID){
    	
       int len = str.length();

	   int startX = align_dir==-1?xPos-8:
	       (align_dir==0?((xPos<<1)-8+(8*(len-1)))>>1:xPos+(8*(len-1)));
	   
    	for( int i = len-1; i>=0; i--){
    		int aIndex = 0;
    		// Symbols follow digits 0-9 in the same strip, at indexes 10-14.
    		if(str.charAt(i)=='/'){
    			aIndex = 10;
    		}else if(str.charAt(i)=='*'){
    			aIndex = 11;
    		}else if(str.charAt(i)=='+'){
    			aIndex = 12;
    		}else if(str.charAt(i)=='-'){
    			aIndex = 13;
    		}else if(str.charAt(i)=='%'){
    			aIndex = 14;
    		}else if(str.charAt(i)==' '){
    			aIndex = -1;
    		}else aIndex = str.charAt(i)-'0';
    		
    		if( aIndex>=0){
            g.setClip(startX, yPos, 7, 7);
            g.drawImage(sprites2[1], startX-aIndex*7, (yPos-colorID*7), 20);
    		}
            startX-=8;
    	}
    }
    
    public static void drawLetters( Graphics g , int xPos,int yPos, String str){
    	
       int len = str.length();
	   int startX = xPos;
	   str = str.toUpperCase();
    	for( int i = 0; i<len; i++){
    		int aIndex = (str.charAt(i)-'A');
            g.setClip(startX, yPos, 8, 8);
            g.drawImage(sprites2[2], startX-aIndex*8, yPos, 20);
            startX+=8;
    	}
    }

}
