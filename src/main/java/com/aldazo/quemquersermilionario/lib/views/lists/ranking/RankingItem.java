package com.aldazo.quemquersermilionario.lib.views.lists.ranking;

/**
 * One row of the ranking and podium lists. Section 1 is friends and section 2 is world; the list
 * position restarts at 0 in each part of a section.
 */
public interface RankingItem
{

    int getSection();

    void setSection(int section);

    int getListPosition();

    void setListPosition(int position);

    RANKING_TYPE getType();


    /**
     * The kind of row. The value is the adapters' view type, so values run from 0 to
     * getCount() - 1.
     */
    enum RANKING_TYPE
    {
        USER(0),
        SECTION(1),
        EXPAND(2),
        LOAD(3),
        FACEBOOK(4);

        private final int _value;


        RANKING_TYPE(final int value)
        {
            this._value = value;
        }


        public int getValue()
        {
            return this._value;
        }


        public static int getCount()
        {
            return RANKING_TYPE.values().length;
        }
    }
}
