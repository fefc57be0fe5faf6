/*
 * Marker value whose only behavior is printing as the word null.
 */
package accounting;

final class NullValue2
{

    @Override
    public String toString()
    {
        return "null";
    }

}
