/*
 * Sorts an array of content items by one of four sort keys and splits it into labelled groups for
 * an ExpandableListView, also offering the group labels as fast-scroll sections. setSort sorts the
 * array in place, then walks it computing a key per item with getGrouping. Groups are kept in the
 * order their keys first appear, so they follow the sort order. The result is stored in the
 * parallel arrays groups and groupItems, which every adapter getter indexes. Child rows are
 * HorizontalContentItemView instances reused through convertView, and each group header expands
 * its own group whenever it is drawn.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalnotec.android.content.ContentItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class ContentItemsExpandableListViewAdapter extends BaseExpandableListAdapter implements SectionIndexer
{
	private LayoutInflater	inflater;
	private Context	context;
	/**
	 * The caller's array itself, not a copy; setSort reorders it in place, so the caller sees the
	 * new order too.
	 */
	private ContentItem[] contentItems;
	/**
	 * groupItems[i] holds the children listed under the label groups[i]; setSort rebuilds both
	 * arrays together.
	 */
	private ContentItem[][] groupItems;
	private String sort;
	private Object[] groups;
	private ListView listView;

	public ContentItemsExpandableListViewAdapter(Context context, int resource, ContentItem[] objects, String sort)
	{
        inflater = LayoutInflater.from(context);
        this.context = context;
        contentItems = objects;
        // Sorting and grouping happen here, so the getters work as soon as construction ends; with
        // a null array setSort skips both steps and leaves groups and groupItems unset.
        setSort(sort);
	}

	// sets the sort on the object
	public void setSort(String sortIn)
	{
		// The field is assigned before sorting because the comparator below reads sort, not the
		// parameter.
		sort = sortIn;
		// first sort the actual content
		if (contentItems != null)
		{
			Arrays.sort(contentItems, new Comparator<ContentItem>()
			{
				@Override
				public int compare(ContentItem lhs, ContentItem rhs)
				{
					int result;
						
					// A null or unknown sort makes every pair compare equal, and because
					// Arrays.sort on objects is stable the array keeps its existing order.
					if (sort != null && sort.equals("Name")) {
						result = compareName(lhs, rhs);
					} else if (sort != null && sort.equals("AuthorName")) {
						result = compareAuthor(lhs, rhs);
					} else if (sort != null && sort.equals("Year")) {
						result = compareYear(lhs, rhs);
					} else if (sort != null && sort.equals("Genre")) {
						result = compareGenre(lhs, rhs);
					} else {
						result = 0;
					}

					return result;
				}

				private int compareName(ContentItem lhs, ContentItem rhs) {
					
					int result = 0;
					
					try {
						// first compare name
						if (lhs.getName() == null) {
							result = rhs.getName() == null ? 0 : -1;
						} else if (rhs.getName() == null) {
							result = 1;
						} else {
							result = lhs.getName().compareToIgnoreCase(rhs.getName());
						}
					} catch(Exception ex) {
						Log.d("ContentCache", "Error sorting content", ex);
					}
					
					return result;
				}

				private int compareAuthor(ContentItem lhs, ContentItem rhs) {
					int result = 0;
					
					try {
						// Authors follow the same rule: null first, then case-insensitive order.
						if (lhs.getAuthor() == null && rhs.getAuthor() != null) {
							result = -1;
						} else if (rhs.getAuthor() == null && lhs.getAuthor() != null) {
							result = 1;
						} else if (lhs.getAuthor() == null && rhs.getAuthor() == null) {
							result = 0;
						} else {
							result = lhs.getAuthor().compareToIgnoreCase(rhs.getAuthor());
						}
					} catch(Exception ex) {
						Log.d("ContentCache", "Error sorting content", ex);
					}
					
					return result;
				}

				private int compareYear(ContentItem lhs, ContentItem rhs) {
					int result = 0;
					
					try {
						// newest first, items without a release date last
						if (lhs.getReleaseDate() == null && rhs.getReleaseDate() != null) {
							result = 1;
						} else if (rhs.getReleaseDate() == null && lhs.getReleaseDate() != null) {
							result = -1;
						} else if (lhs.getReleaseDate() == null && rhs.getReleaseDate() == null) {
							result = 0;
						} else {
							// The arguments are reversed to get a descending order, so 2015 comes
							// before 2010, while a missing date returns 1 or -1 above to sort
							// last.
							result = rhs.getReleaseDate().compareTo(lhs.getReleaseDate());
						}
					} catch(Exception ex) {
						Log.d("ContentCache", "Error sorting content", ex);
					}
					
					return result;
				}

				private int compareGenre(ContentItem lhs, ContentItem rhs) {
					int result = 0;
					
					try {
						String lhsg = null, rhsg = null;
						// Only the first category counts; a null or empty array acts as null and
						// sorts first. Such items are grouped under "UNCATEGORISED", so that group
						// heads a Genre listing.
						if (lhs.getCategories() != null && lhs.getCategories().length > 0)
							lhsg = lhs.getCategories()[0];
						if (rhs.getCategories() != null && rhs.getCategories().length > 0)
							rhsg = rhs.getCategories()[0];						
						// compare the first category
						if (lhsg == null)
							result = rhsg == null ? 0 : -1;
						else if (rhsg == null)
							result = 1;
						else 
							result = lhsg.compareToIgnoreCase(rhsg);
					} catch(Exception ex) {
						Log.d("ContentCache", "Error sorting content", ex);
					}
					
					return result;
				}				
			});
			
			// The Hashtable gathers items per key, but its iteration order is unspecified, so
			// groupList records the order in which keys are first seen. For example, the names
			// "Zoo", "9 Lives" and "apple" sort to "9 Lives", "apple", "Zoo" and give the groups
			// '#', 'A', 'Z'.
			Hashtable<Object, ArrayList<ContentItem>> map = new Hashtable<Object, ArrayList<ContentItem>>();
			ArrayList<Object> groupList = new ArrayList<Object>();
			for (int i = 0; i < contentItems.length; i++) {
				ContentItem contentItem = contentItems[i];
				Object key = getGrouping(contentItem, sort);
				ArrayList<ContentItem> group = new ArrayList<ContentItem>();
	            if (map.containsKey(key)) {
	              group = map.get(key);
	            }
				group.add(contentItem);
				map.put(key, group);
				if (!groupList.contains(key))
					groupList.add(key);
			}
			
			// Copies the groups into the parallel arrays, keeping the order recorded in groupList.
			groups = new Object[groupList.size()];
			groupItems = new ContentItem[groupList.size()][];
			Iterator<Object> iter = groupList.iterator();
			int counter = 0;
			while (iter.hasNext()) {
				Object key = iter.next();
				// This local contentItems is one group's list and hides the field of the same
				// name.
				ArrayList<ContentItem> contentItems = map.get(key);
				groups[counter] = key;
				groupItems[counter] = contentItems.toArray(new ContentItem[0]);
				counter++;
			}
            
		}
	}

	/**
	 * Returns a Character for Name and AuthorName, an Integer year for Year, the first category
	 * String for Genre, an empty String when the value is missing, and Integer 0 for any other
	 * sort. The key's toString becomes the header text, so a release date in 2014 gives the header
	 * "2014".
	 */
	private Object getGrouping(ContentItem contentItem, String sort)
	{		
		Object result;
		
		if (sort != null && sort.equals("Name"))
        {
			String key = contentItem.getName();
			if (key == null) {
				result = "";
			} else {
				// Only the first letter, upper-cased, names the group; a first character that is
				// not a letter puts the item in "#".
				key = key.toUpperCase();
				result = key.charAt(0);
				if (!Character.isLetter((Character) result)) {
					result = "#";
				}
			}
        }
		else if (sort != null && sort.equals("AuthorName"))
        {
			String key = contentItem.getAuthor();
			if (key == null) {
				result = "";
			} else {				
				result = Character.toUpperCase(key.charAt(0));
				if (key == null) {
					result = "";
				} else if (!Character.isLetter((Character) result)) {
					result = "#";
				}	
			}			
        }
		else if (sort != null && sort.equals("Year"))
        {					
			Date date = contentItem.getReleaseDate();
			if (date == null) {
				result = "";
			} else {
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				result = c.get(Calendar.YEAR);
			}
			
        }
		else if (sort != null && sort.equals("Genre"))
        {
			if (contentItem.getCategories() != null && contentItem.getCategories().length > 0)
				result = contentItem.getCategories()[0];
			else
				result = "UNCATEGORISED";
        }
		else
		{
			result = 0;
		}
		
		return result;
	}	

	// indicates that the id's are stable. helps the listview recycling out
	@Override
	public boolean hasStableIds()
	{
		// Child ids are content ids and group ids are positions, so ids are declared stable for
		// view recycling.
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groupItems[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return groupItems[groupPosition][childPosition].getContentId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		HorizontalContentItemView resultView;
		// A recycled view is rebound to the new item rather than built again.
		if (convertView == null)
			resultView = new HorizontalContentItemView(context);
		else
			resultView = (HorizontalContentItemView)convertView;

		ContentItem item = (ContentItem)getChild(groupPosition, childPosition);
		resultView.setContentItem(item);
		return resultView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return groupItems[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount()
	{
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View resultView = convertView;
		ViewHolder holder;
        if (resultView == null) {
            // Header views are inflated once; the ViewHolder in the tag saves the findViewById
            // lookup when the view is reused.
            resultView = inflater.inflate(R.layout.item_store, null);
            holder = new ViewHolder();
            holder.textLabel = (TextView)resultView.findViewById(R.id.storeHeader);
            resultView.setTag(holder);
        } else {
            holder = (ViewHolder)resultView.getTag();
        }
        
        Object item = getGroup(groupPosition);
        holder.textLabel.setText(item.toString());
		
		ExpandableListView expandableListView = (ExpandableListView)parent;
		// Each header drawn re-expands its group, so groups always show open and a collapse lasts
		// only until that header is drawn again.
		expandableListView.expandGroup(groupPosition);
		
		return resultView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
	
    private static final class ViewHolder {
        ImageView contentTypeImage;
        TextView textLabel;
    }

	@Override
	public int getPositionForSection(int section) {
		// Sections and positions are treated as the same index, with no conversion in either
		// direction.
		return section;
	}

	@Override
	public int getSectionForPosition(int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		// A Genre sort offers no section labels; the other sorts expose the group keys, whose
		// toString gives labels such as "A", "#" or "2014".
		return (sort.equals("Genre")) ? new Object[0] : groups;
	}

}
