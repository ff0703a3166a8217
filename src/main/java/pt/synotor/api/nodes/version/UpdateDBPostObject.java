/*
 * Post data whose only input is the given database language, which is passed straight to the
 * PostData constructor.
 */
package pt.synotor.api.nodes.version;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;

public final class UpdateDBPostObject extends PostData {
    /**
     * @param dbLanguage database language used
     */
    public UpdateDBPostObject(final String dbLanguage) {
        super(dbLanguage);
    }
}
