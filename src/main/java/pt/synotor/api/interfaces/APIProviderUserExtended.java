package pt.synotor.api.interfaces;

import java.util.List;

import pt.synotor.api.models.IEventProgress;
import pt.synotor.api.models.IGame;
import pt.synotor.api.models.IHistory;
import pt.synotor.api.models.IInApp;
import pt.synotor.api.models.ILifeline;
import pt.synotor.api.models.IOrder;

/**
 * The user's local records that a sync sends besides the user itself.
 */
public interface APIProviderUserExtended extends APIProviderUser {
    List<Integer> getAchievements();

    Long getLevel();

    List<IInApp> getInApps();

    List<IGame> getGames();

    List<IHistory> getHistory();

    List<ILifeline> getLifelines();

    List<IOrder> getOrders();

    List<IEventProgress> getEventProgress();

    String getExtraInfo();

    /** The player's gold, or null when the provider has none for this user. */
    Long getGoldBars();
}
