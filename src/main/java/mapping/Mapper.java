/*
 * Sends logs batches to the URL supplied by a lazy holder.
 */
package mapping;

import core.LazyHolder;
import events.ChannelConfig;
import java.io.IOException;
import java.util.List;
import repository.EmojiMetadataRepo;

/** The logs channel's sender: posts a batch to the lazily computed logs URL. */
public final class Mapper implements ChannelConfig.Sender {
    public final EmojiMetadataRepo repo;
    public final LazyHolder url;

    public Mapper(EmojiMetadataRepo repo, int mode, LazyHolder url) {
        this.repo = repo;
        this.url = url;
    }

    @Override
    public void send(List items) throws IOException {
        // The holder's value is cast to String; an IOException from the repository reaches
        // BatchQueue, which keeps or drops the batch by status.
        repo.logs((String) url.get(), items);
    }
}
