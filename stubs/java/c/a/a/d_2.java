// Stand-in for sectioned-recyclerview's SectionedRecyclerViewAdapter: one header row per section, then its items.
package c.a.a;

import androidx.recyclerview.widget.RecyclerView;

public abstract class d_2<VH extends e_2> extends RecyclerView.Adapter<VH> {

    static final int VIEW_TYPE_HEADER = -2;
    static final int VIEW_TYPE_ITEM = -1;

    /** Number of sections. */
    public abstract int f();

    /** Number of items in a section, its header not counted. */
    public abstract int g(int section);

    /** Binds a section footer; footers are not shown, so this is never called. */
    public abstract void s(VH holder, int section);

    /** Binds a section header. */
    public abstract void t(VH holder, int section, boolean expanded);

    /** Binds an item, given its section, its position in the section and its adapter position. */
    public abstract void v(VH holder, int section, int relativePosition, int absolutePosition);

    @Override
    public int getItemCount() {
        int count = 0;
        int sections = f();
        for (int section = 0; section < sections; section++) {
            count += 1 + g(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int[] place = locate(position);
        if (place[1] < 0) {
            t(holder, place[0], true);
        } else {
            v(holder, place[0], place[1], position);
        }
    }

    /**
     * Returns {section, relative position} for an adapter position; the relative position is -1
     * for the section's header row.
     */
    private int[] locate(int position) {
        int start = 0;
        int sections = f();
        for (int section = 0; section < sections; section++) {
            int items = g(section);
            if (position <= start + items) {
                return new int[] {section, position - start - 1};
            }
            start += 1 + items;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }
}
