/*
 * Passes the result of a stream-info lookup for one AudioItem back to its Radio71070 owner: on
 * success it shows that item's track info.
 */
package com.mivorio.dev130378.app163255;

final class Radio71070TrackInfoFetchCallback implements StreamInfoTask.ExpandListener {
    final Radio71070 owner;
    final AudioItem item;
    
    Radio71070TrackInfoFetchCallback(  Radio71070 owner
                            , AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
                
    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.showTrackInfo (item, info);
    }

    @Override
    public final void onError (String logEntry, int errorCode) {
        // Only error codes -1 and -3 leave a trace, by storing the log entry in
        // owner.lastErrorMessage; -2 and all other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastErrorMessage = logEntry;
                break;
            case -2:
            default:
        }
    }

} // final class Radio71070TrackInfoFetchCallback
