/*
 * Passes TrackInfoFetcher results for one item to the owner: a result goes to showTrackInfo. For
 * error codes -3 and -1 the returned html is stored in the owner's lastBadHtml, and any other
 * error code is ignored.
 */
package com.obnelin.songs.ikhits;

final class Audio615282TrackCallback implements TrackInfoFetcher.TrackCallback {
    final Audio615282 owner;
    final AudioItem item;
    Audio615282TrackCallback(Audio615282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
