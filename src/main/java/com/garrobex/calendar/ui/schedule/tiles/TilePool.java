package com.garrobex.calendar.ui.schedule.tiles;

import android.support.v4.g.k;

public abstract class TilePool<T> extends k.b<T>
{
    public TilePool(int maxCount) {
        super(maxCount);
    }

    protected abstract T createInstance();

    @Override
    public T es() {
        // A null from the inherited es() is replaced by a new instance from createInstance().
        T instance = super.es();
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
}
