/*
 * Receives the looked-up details for one AudioItem and shows them in the owner's dialog 2. It
 * first removes dialog 3 and hides any shown info. It then fills the owner's trackInfo fields,
 * with title and description from the item and artist, album and year from the details, or blanks
 * when the details are null. Finally it refreshes the views, marks the info as showing and clears
 * pending show callbacks before showing the dialog.
 */
package com.obnelin.songs.ikhits;

final class Audio615282DetailsCallback implements DetailsCallback {
    final Audio615282 owner;
    final AudioItem item;
    Audio615282DetailsCallback(Audio615282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onDetails(TrackDetails trackDetails) {
        owner.removeDialog(3);
        owner.hideTrackInfo();

        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.removeShowTrackInfoCallbacks();
        owner.showDialog(2);
    }

}
