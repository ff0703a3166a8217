package com.aldazo.quemquersermilionario.lib.views.lists.profile;

/**
 * One row of the profile list: a section title, a spacer, or a row of stats or achievements.
 */
public interface ProfileItem
{

    PROFILE_TYPE getType();


    /**
     * The kind of row. The value is the adapter's view type, so values run from 0 to
     * getCount() - 1.
     */
    enum PROFILE_TYPE
    {
        SECTION(0),
        STATS(1),
        STATS_LAST(2),
        ACHIEVEMENT(3),
        ACHIEVEMENT_LAST(4),
        DUMMY(5);

        private final int _value;


        PROFILE_TYPE(final int value)
        {
            this._value = value;
        }


        public int getValue()
        {
            return this._value;
        }


        public static int getCount()
        {
            return PROFILE_TYPE.values().length;
        }
    }
}
