/*
 * Holds a priority level of 1, 2 or 3, made only by the low, medium and high factories, plus an
 * enabled flag that starts true. Each factory call returns a new instance, so test levels with the
 * is methods rather than ==.
 */
package accounting;

public final class Priority
{

    private final int level;
    private boolean enabled = true;


    private Priority(int level)
    {
        assert level == 1 || level == 2 || level == 3;

        this.level = level;
    }

    public static Priority low()
    {
        return new Priority(1);
    }

    public static Priority medium()
    {
        return new Priority(2);
    }

    public static Priority high()
    {
        return new Priority(3);
    }


    public void setEnabled(boolean value)
    {
        enabled = value;
    }

    public boolean isEnabled()
    {
        return enabled;
    }


    public boolean isLow()
    {
        return level == 1;
    }

    public boolean isMedium()
    {
        return level == 2;
    }

    public boolean isHigh()
    {
        return level == 3;
    }

}
