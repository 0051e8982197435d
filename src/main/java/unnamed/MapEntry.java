package unnamed;

final class MapEntry 
{
    public MapEntry next;

    public MapEntry previous;


    public String key;

    public int rank;


    public MapEntry(IntMap owner, String key, int rank)
    {
        this.key = key;
        this.rank = rank;
    }
}
