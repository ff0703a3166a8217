/*
 * Holds the user list from a search result, as RankingSimpleUser entries, plus any extra named
 * values kept in a map.
 */
package pt.synotor.api.nodes.search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser;

public final class SearchUserData {
    /**
     * Extra name/value pairs; setAdditionalProperty throws on a null name or value, and the getter
     * hands out this live map, not a copy.
     */
    private final HashMap<String, Object> additionalProperties = new HashMap<>();
    private List<RankingSimpleUser> users;

    public SearchUserData() {
    }

    public void setAdditionalProperty(String name, Object value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.additionalProperties.put(name, value);
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public List<RankingSimpleUser> getUsers() {
        return this.users;
    }

    public void setUsers(List<RankingSimpleUser> users) {
        this.users = users;
    }
}
