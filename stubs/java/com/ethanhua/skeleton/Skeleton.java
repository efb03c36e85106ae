// Stand-in for com.ethanhua:skeleton (Skeleton), which no registry here serves.
// Only what the app calls: bind(RecyclerView) gives the builder of a RecyclerViewSkeletonScreen.
package com.ethanhua.skeleton;

import android.support.v7.widget.RecyclerView;

public class Skeleton {

    public static RecyclerViewSkeletonScreen.Builder bind(RecyclerView recyclerView) {
        return new RecyclerViewSkeletonScreen.Builder(recyclerView);
    }
}
