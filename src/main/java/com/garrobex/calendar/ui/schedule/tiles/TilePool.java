package com.garrobex.calendar.ui.schedule.tiles;

import android.support.v4.util.Pools;

public abstract class TilePool<T> extends Pools.SimplePool<T>
{
    public TilePool(int maxCount) {
        super(maxCount);
    }

    protected abstract T createInstance();

    @Override
    public T acquire() {
        // A null from the inherited acquire() is replaced by a new instance from createInstance().
        T instance = super.acquire();
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
}
