/*
 * Doubly linked list node pairing a string key with an int value.
 */
package unnamed;

final class MapEntry 
{
    public MapEntry next;

    public MapEntry prev;


    public String key;

    public int value;


    public MapEntry(IntMap owner, String key, int value)
    {
        this.key = key;
        this.value = value;
    }
}
