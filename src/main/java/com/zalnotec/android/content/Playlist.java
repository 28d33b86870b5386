/*
 * Holds an ordered list of content items with shuffle and repeat settings, and chooses which item
 * plays next or previously. Items are matched by content id through getIndex, which removeItem,
 * moveItem, isInPlaylist and both navigation methods rely on. getNext takes the last played item
 * as an argument, while getPrevious reads the item stored by setNowPlaying, so callers must keep
 * that value current before asking for the previous item. The static helper turns a content item
 * into a PlaylistItem that points at its first deliverable file on disk.
 */
package com.zalnotec.android.content;

import android.util.Log;

import com.zalnotec.android.client.ZalnoTecApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class Playlist implements Serializable {

    public enum PlaylistRepeat {
        Off, Repeat, RepeatOne
    }

    public enum PlaylistType {
        System, UserDefined
    }

    private ArrayList<ContentItem> items;
    private Boolean shouldShuffle;
    private PlaylistRepeat repeat;
    private PlaylistType playlistType;
    /**
     * Set only through setNowPlaying; getNext never updates it, and getPrevious returns null while
     * it is null.
     */
    private ContentItem currentlyPlaying;

    public Playlist() {
        items = new ArrayList<ContentItem>();
        shouldShuffle = false;
        repeat = PlaylistRepeat.Off;
        playlistType = PlaylistType.System;
        currentlyPlaying = null;
    }

    public Boolean getShouldShuffle() {
        return shouldShuffle;
    }

    public void setShouldShuffle(boolean value) {
        shouldShuffle = value;
    }

    public PlaylistRepeat getRepeat() {
        return repeat;
    }

    public void setRepeat(PlaylistRepeat value) {
        repeat = value;
    }

    public ContentItem[] getItems() {
        //Making a copy in order to prevent modification of this internal data structure.
        return items.toArray(new ContentItem[0]);
    }

    public PlaylistType getPlaylistType() {
        return playlistType;
    }

    public void setPlaylistType(PlaylistType value) {
        playlistType = value;
    }

    public ContentItem getNowPlaying() {
        return currentlyPlaying;
    }

    public void setNowPlaying(ContentItem value) {
        currentlyPlaying = value;
    }

    /**
     * Null is ignored. Duplicates are kept, but lookups by content id only ever find the first
     * copy.
     */
    public void addItem(ContentItem item) {
        if (item != null) {
            items.add(item);
        }
    }

    public Boolean isInPlaylist(ContentItem itemToFind) {
        return (getIndex(itemToFind) >= 0) ? true : false;
    }

    /**
     * Linear scan that returns the first index whose content id equals that of itemToFind, or -1
     * when none matches; null entries are logged and skipped.
     */
    public int getIndex(ContentItem itemToFind) {
        int position = -1;
        ContentItem item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item != null) {
                if (item.getContentId().equals(itemToFind.getContentId())) {
                    position = i;
                    break;
                }
            } else {
                Log.d("Playlist.getIndex()", "No item in the items list");
            }
        }
        return position;
    }

    /**
     * Removes only the first entry with a matching content id; an item that is absent is ignored.
     */
    public void removeItem(ContentItem itemToRemove) {
        int originalPosition = getIndex(itemToRemove);
        if (originalPosition >= 0) {
            items.remove(originalPosition);
        }
    }

    /**
     * Inserts the item if it is absent. An existing entry is removed first, so it is not
     * duplicated and the target index counts positions after removal. A position above the size is
     * clamped to the last index (0 in an empty list): with 5 items, 9 becomes 4. A negative
     * position becomes 0.
     */
    public void moveItem(ContentItem newItem, int position) {
        int originalPosition = getIndex(newItem);

        if (originalPosition >= 0) {
            items.remove(originalPosition);
        }

        if (position > items.size()) {
            position = Math.max(items.size() - 1, 0);
        } else if (position < 0) {
            position = 0;
        }
        items.add(position, newItem);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for an empty list or a null lastItem, and returns the first item when lastItem
     * is not in the list.
     */
    public ContentItem getNext(ContentItem lastItem) {
        ContentItem item = null;

        int nextPosition;

        if (items.size() == 0) {
        } else if (lastItem == null) {
            Log.d("playlist.getNext", " lastItem is null");
        } else {
            Random r;
            int lastItemPosition = getIndex(lastItem);

            if (lastItemPosition < 0) {
                //item not found in playlist.  Simply start at the beginning.
                nextPosition = 0;
            } else {
                // -1 means no position has been chosen yet. It survives only when repeat is Off
                // without shuffle and the last item is at the end, so getNext returns null there.
                nextPosition = -1;
            }

            if (nextPosition == 0) {
                //Currently beginning playlist...
            } else {
                switch (this.repeat) {
                    case Off:
                        if (this.shouldShuffle) {
                            if (items.size() > 1) {
                                r = new Random();
                                // Redraws until the index differs from the last one: with 3 items
                                // and the last at index 1, only 0 or 2 can come out. The size
                                // check above is what lets this loop end.
                                do {
                                    nextPosition = r.nextInt(items.size());
                                } while (nextPosition == lastItemPosition);
                            } else {
                                nextPosition = 0;
                            }
                        } else if (lastItemPosition + 1 < items.size()) {
                            nextPosition = lastItemPosition + 1;
                        }
                        break;
                    // Wraps around: with 3 items and the last at index 2, the next position is 0.
                    case Repeat:
                        if (this.shouldShuffle) {
                            if (items.size() > 1) {
                                r = new Random();
                                do {
                                    nextPosition = r.nextInt(items.size());
                                } while (nextPosition == lastItemPosition);
                            } else {
                                nextPosition = 0;
                            }
                        }
                        else if (lastItemPosition + 1 < items.size()) {
                            nextPosition = lastItemPosition + 1;
                        } else {
                            nextPosition = 0;
                        }
                        break;
                    case RepeatOne:
                        // The same item is returned again.
                        nextPosition = lastItemPosition;
                        break;
                    default:
                        //Do nothing.
                }
            }
            if (nextPosition > -1) {
                item = items.get(nextPosition);
            }
        }

        return item;
    }

    public ContentItem getPrevious() {
        ContentItem item = null;
        int index = -1;

        if (items.size() == 0) {
            item = null;
        } else if (currentlyPlaying == null) {
            Log.d("playlist.getPrevious", " currentlyPlaying is null");
        } else {
            // Shuffle keeps no history, so the previous item is another pick from getNext and
            // follows the same repeat rules.
            if (shouldShuffle) {
                index = getIndex(getNext(currentlyPlaying));
            } else {
                // With the current item at index 2 this gives 1; at index 0 it gives -1, which
                // falls back to index 0. RepeatOne keeps the current index, and a current item
                // missing from the list ends at the first item in every mode.
                int currentIndex = getIndex(currentlyPlaying);
                index = currentIndex - 1;

                if (this.repeat == PlaylistRepeat.Repeat && currentIndex < 0) {
                    //Current item is not in the playlist; the first item is used below.
                } else if (this.repeat == PlaylistRepeat.RepeatOne || index < 0) {
                    index = currentIndex;
                }
            }

            // Any index of 0 or below returns the first item.
            if (index > 0) {
                item = items.get(index);
            } else {
                item = items.get(0);
            }
        }

        return item;
    }

    public void clear() {
        items.clear();
    }

    /**
     * Resolves the on-disk path of the first file returned by getDeliverableFiles(false) through a
     * ContentFileRepository built on the application context. Returns null when there is no such
     * file.
     */
    public static PlaylistItem getPlaylistItemFile(ContentItem contentItemToPlay) {
        ContentFileRepository repository = new ContentFileRepository(ZalnoTecApplication.getContext());
        ContentFile[] availableFiles = contentItemToPlay.getDeliverableFiles(false);
        return ((availableFiles != null) && availableFiles.length > 0) ?
                new PlaylistItem(repository.getFilePath(availableFiles[0].getFileId(), availableFiles[0].getName()), availableFiles[0].getType(), availableFiles[0].getFileId()) :
                null;
    }

}
