/**
 * Exposes one constant integer array of 38 entries as an interface field.
 */
interface LookupTables
{
    public static final int[] table = {
    0, 0, 1, 2, 6, 0, 0, 2, 0, 1, 0, 1, 0, 1, 0, 1, 
    0, 1, 2, 0, 2, 0, 2, 0, 1, 0, 4, 0, 4, 0, 0, 1, 
    3, 0, 1, 0, 0, 2
    };
}
