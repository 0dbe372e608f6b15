/*
 * Runnable that shows the owner's dialog 2 for an item without fetched details. It removes dialog
 * 3, hides the current info and clears pending show callbacks. It fills title and description from
 * the item and blanks artist, album, year and shoutcast. It then refreshes the views and marks the
 * info as showing.
 */
package com.obnelin.songs.ikhits;

final class Audio615282ShowInfoTask implements Runnable {
    final Audio615282 owner;
    final AudioItem item;
    Audio615282ShowInfoTask(Audio615282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfo();
        owner.removeShowTrackInfoCallbacks();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
