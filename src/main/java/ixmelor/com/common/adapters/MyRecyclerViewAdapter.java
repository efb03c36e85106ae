package ixmelor.com.common.adapters;

import java.util.List;

/**
 * List changes that a recycler view adapter applies to its data set and announces to its view.
 */
public interface MyRecyclerViewAdapter<T> {

    T removeItem(int position);

    void updateItem(int position, T item);

    void addItem(int position, T item);

    void addItem(T item);

    void moveItem(int fromPosition, int toPosition);

    /**
     * Replaces the whole data set with the items of list.
     */
    void updateItemList(List<T> list);
}
