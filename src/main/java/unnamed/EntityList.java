/*
 * The game's growable list of objects (sprites, messages, queued touches, string parts), kept on
 * a plain Object array. size is a public field, read directly by loops over the list. The
 * touch thread adds to the queues that the game loop empties, so changes are synchronized.
 */
package unnamed;

public class EntityList {

    public int size;
    private Object[] items = new Object[16];

    public synchronized void add(Object item) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public Object get(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    /**
     * Removes the first entry that is the same object as item; does nothing if there is none.
     */
    public synchronized void remove(Object item) {
        for (int i = 0; i < size; i++) {
            if (items[i] == item) {
                removeAt(i);
                return;
            }
        }
    }

    public synchronized void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public synchronized void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
