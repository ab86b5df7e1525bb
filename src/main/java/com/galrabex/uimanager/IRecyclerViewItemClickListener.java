/*
 * A click callback that carries the tapped item; GalrabexRecyclerView uses it for bank entries.
 */
package com.galrabex.uimanager;

interface IRecyclerViewItemClickListener<T> {
    void onItemClick(T item);
}
