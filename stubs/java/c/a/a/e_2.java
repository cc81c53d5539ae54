// Stand-in for sectioned-recyclerview's SectionedViewHolder: the view holder of the sectioned adapter.
package c.a.a;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class e_2 extends RecyclerView.ViewHolder {

    public e_2(View itemView) {
        super(itemView);
    }
}
