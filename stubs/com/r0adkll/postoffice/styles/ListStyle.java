// Stand-in for the unavailable PostOffice dialog library: a mail body listing the items of an
// ArrayAdapter; the picked item and its position go to the OnItemAcceptedListener.
package com.r0adkll.postoffice.styles;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ListStyle {

    public interface OnItemAcceptedListener<T> {
        void onItemAccepted(T item, int position);
    }

    public final ArrayAdapter<?> adapter;
    public final int dividerHeight;
    private final OnItemAcceptedListener<?> listener;

    private ListStyle(ArrayAdapter<?> adapter, int dividerHeight, OnItemAcceptedListener<?> listener) {
        this.adapter = adapter;
        this.dividerHeight = dividerHeight;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void accept(int position) {
        if (listener != null) {
            ((OnItemAcceptedListener<Object>) listener).onItemAccepted(adapter.getItem(position), position);
        }
    }

    public static class Builder {
        private int dividerHeight = -1;
        private OnItemAcceptedListener<?> listener;

        public Builder(Context context) {
        }

        public Builder setDividerHeight(int height) {
            dividerHeight = height;
            return this;
        }

        public Builder setOnItemAcceptedListener(OnItemAcceptedListener<?> listener) {
            this.listener = listener;
            return this;
        }

        public ListStyle build(ArrayAdapter<?> adapter) {
            return new ListStyle(adapter, dividerHeight, listener);
        }
    }
}
