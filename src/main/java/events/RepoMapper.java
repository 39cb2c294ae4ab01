/*
 * Routes each batch to one of two repository calls by mode, so one class serves two channels.
 */
package events;

import java.io.IOException;
import java.util.List;
import repository.EmojiMetadataRepo;

/** The sender of the events (mode 1) and snapshots (mode 0) channels. */
public final class RepoMapper implements ChannelConfig.Sender {
    public final EmojiMetadataRepo repo;
    public final int mode;

    public RepoMapper(EmojiMetadataRepo repo, int mode) {
        this.repo = repo;
        this.mode = mode;
    }

    @Override
    public void send(List items) throws IOException {
        // Only mode 1 sends events; every other value, not just 0, goes to snapshot, so mode 2
        // would also snapshot. Repository IOExceptions pass to the caller.
        if (mode == 1) {
            repo.send(items);
        } else {
            repo.snapshot(items);
        }
    }
}
