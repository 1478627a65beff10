/**
 * The item bag: slots of stacked items, of which the first capacity can be used.
 */
public final class Inventory {

    /** The most items one slot holds. */
    public static final int STACK = 99;

    private final int[] ids;
    private final int[] counts;
    private int capacity;

    public Inventory(int size, int capacity) {
        ids = new int[size];
        counts = new int[size];
        this.capacity = capacity;
        clear();
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public void clear() {
        for (int i = 0; i < ids.length; i++) {
            ids[i] = -1;
            counts[i] = 0;
        }
    }

    /** The item in slot index, or -1. */
    public int itemAt(int index) {
        return index < 0 || index >= ids.length ? -1 : ids[index];
    }

    public int countAt(int index) {
        return index < 0 || index >= ids.length ? 0 : counts[index];
    }

    public int indexOf(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Stacks one item id onto its slot or a free one; false when the bag has no room. */
    public boolean addItem(int id) {
        int free = -1;
        for (int i = 0; i < capacity && i < ids.length; i++) {
            if (ids[i] == id && counts[i] < STACK) {
                counts[i]++;
                return true;
            }
            if (ids[i] == -1 && free == -1) {
                free = i;
            }
        }
        if (free == -1) {
            return false;
        }
        ids[free] = id;
        counts[free] = 1;
        return true;
    }

    /** Takes one item from slot index; an emptied slot closes up. */
    public void removeAt(int index) {
        if (ids[index] == -1) {
            return;
        }
        if (--counts[index] > 0) {
            return;
        }
        for (int i = index; i < ids.length - 1; i++) {
            ids[i] = ids[i + 1];
            counts[i] = counts[i + 1];
        }
        ids[ids.length - 1] = -1;
        counts[ids.length - 1] = 0;
    }

    /** Two bytes per slot: the item id and its count. */
    public byte[] toBytes() {
        byte[] data = new byte[ids.length * 2];
        for (int i = 0; i < ids.length; i++) {
            data[i * 2] = (byte) ids[i];
            data[i * 2 + 1] = (byte) counts[i];
        }
        return data;
    }

    public void load(byte[] data) {
        clear();
        for (int i = 0; i < ids.length && i * 2 + 1 < data.length; i++) {
            ids[i] = data[i * 2];
            counts[i] = data[i * 2 + 1];
        }
    }
}
