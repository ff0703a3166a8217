/*
 * Keeps the extra-lifeline count in PreferencesManager together with running totals of lifelines
 * added and removed since a server value was last applied. addExtraLifelines changes the count,
 * records the change in one total and plays a sound on gains; setLivesFromServer resets both
 * totals and only ever raises the local count.
 */
package com.aldazo.quemquersermilionario.lib.utils;

@SuppressWarnings({"AccessStaticViaInstance", "unused"})
public class LifelineManager
{
    private static boolean _canSeeVideo = true;

    public static long  getExtraLifelines()
    {
        return PreferencesManager.getUserExtraLifeLines();
    }

    public static void  addExtraLifelines(long numLives) {
        PreferencesManager.addUserExtraLifeLines(numLives);
        addToServer(numLives);

        if (numLives > 0) {
            MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeWinLifes);
        }
    }
    
    public static void  removeExtraLifelines()
    {
        // Same as adding -1, so it also adds 1 to the removed total.
        addExtraLifelines(-1);
    }
    
    public static void setExtraLifelines(long numLives)
    {
        PreferencesManager.setUserExtraLifeLines(numLives);
    }

    public static void addToServer(long livesNumber){

        // Negative amounts add their magnitude to the removed total; zero and positive ones go to
        // the added total. Example: -2 raises the removed total by 2.
        if(livesNumber < 0){
            long livesRemovedTotal = PreferencesManager.getSavedValue("PREF_KEY_EXTRA_LIFELINES_REMOVED", 0L);

            livesRemovedTotal += Math.abs(livesNumber);

            if(livesRemovedTotal < 0){livesRemovedTotal = 0;}

            PreferencesManager.saveValue("PREF_KEY_EXTRA_LIFELINES_REMOVED", livesRemovedTotal);
        }
        else{
            long livesAddedTotal = PreferencesManager.getSavedValue("PREF_KEY_EXTRA_LIFELINES_ADDED", 0L) + livesNumber;

            if(livesAddedTotal < 0){livesAddedTotal = 0;}

            PreferencesManager.saveValue("PREF_KEY_EXTRA_LIFELINES_ADDED", livesAddedTotal);

        }
    }

    public static long  getAddedLives(){
        return PreferencesManager.getSavedValue("PREF_KEY_EXTRA_LIFELINES_ADDED", 0L);
    }

    public static long  getRemovedLives(){
        return PreferencesManager.getSavedValue("PREF_KEY_EXTRA_LIFELINES_REMOVED", 0L);
    }

    private static void clearServerLives(){
        PreferencesManager.saveValue("PREF_KEY_EXTRA_LIFELINES_ADDED", 0L);
        PreferencesManager.saveValue("PREF_KEY_EXTRA_LIFELINES_REMOVED", 0L);
    }

    public static void setLivesFromServer(long liveLineNumber){

        //clear server
        clearServerLives();

        //server lives are not larger than device lives, don't change device
        if(liveLineNumber <= getExtraLifelines()){return;}

        // Example: server 5 with 3 on the device sets 5; server 2 with 3 keeps 3. Both totals are
        // cleared either way.
        PreferencesManager.setUserExtraLifeLines(liveLineNumber);
    }

    public static void setCanSeeVideo(boolean value)
    {
        _canSeeVideo = value;
    }
}
