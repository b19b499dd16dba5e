/*
 * Stand-in for the social network SDK (com.vk.sdk): a list of models parsed from an API answer,
 * either a bare JSON array or an object with "count" and "items".
 */
package com.vk.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class VKList<T extends VKApiModel> extends VKApiModel implements List<T> {
    /** How one JSON item becomes a model. */
    public interface Parser<D> {
        D parseObject(JSONObject object) throws Exception;
    }

    /** Makes each item with the class's no-argument constructor and parse. */
    public static class ReflectParser<D extends VKApiModel> implements Parser<D> {
        private final Class<? extends D> clazz;

        public ReflectParser(Class<? extends D> clazz) {
            this.clazz = clazz;
        }

        @SuppressWarnings("unchecked")
        @Override
        public D parseObject(JSONObject object) throws Exception {
            return (D) clazz.newInstance().parse(object);
        }
    }

    private ArrayList<T> items = new ArrayList<>();

    /** The total the server reports, which may be larger than what one page holds. */
    public int count;

    public VKList() {
    }

    public VKList(List<? extends T> data) {
        items.addAll(data);
        count = items.size();
    }

    public VKList(JSONObject from, Class<? extends T> clazz) {
        fill(from, clazz);
    }

    public VKList(JSONArray from, Class<? extends T> clazz) {
        fill(from, clazz);
    }

    @SuppressWarnings("unchecked")
    public VKList(Parcel in) {
        int size = in.readInt();
        ClassLoader loader = getClass().getClassLoader();
        for (int i = 0; i < size; i++) {
            items.add((T) in.readParcelable(loader));
        }
        count = in.readInt();
    }

    public void fill(JSONObject from, Class<? extends T> clazz) {
        fill(from, new ReflectParser<T>(clazz));
    }

    public void fill(JSONArray from, Class<? extends T> clazz) {
        fill(from, new ReflectParser<T>(clazz));
    }

    public void fill(JSONObject from, Parser<? extends T> parser) {
        if (from == null) {
            return;
        }
        fields = from;
        fill(from.optJSONArray("items"), parser);
        count = from.optInt("count", count);
    }

    public void fill(JSONArray from, Parser<? extends T> parser) {
        if (from == null) {
            return;
        }
        for (int i = 0; i < from.length(); i++) {
            JSONObject object = from.optJSONObject(i);
            if (object == null) {
                continue;
            }
            try {
                T item = parser.parseObject(object);
                if (item != null) {
                    items.add(item);
                }
            } catch (Exception e) {
                // an item the parser can't read is left out
            }
        }
        count = Math.max(count, items.size());
    }

    /** The total the server reports (see count). */
    public int getCount() {
        return count;
    }

    /**
     * This stub's parse only keeps the object in fields and adds no items, whereas the SDK's
     * generic VKList throws a JSONException from parse; the typed subclasses override parse to
     * call fill, so that is where items come from.
     */
    @Override
    public VKApiModel parse(JSONObject from) throws JSONException {
        fields = from;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (T item : items) {
            dest.writeParcelable(item, flags);
        }
        dest.writeInt(count);
    }

    @Override public int size() { return items.size(); }
    @Override public boolean isEmpty() { return items.isEmpty(); }
    @Override public boolean contains(Object o) { return items.contains(o); }
    @Override public Iterator<T> iterator() { return items.iterator(); }
    @Override public Object[] toArray() { return items.toArray(); }
    @Override public <E> E[] toArray(E[] a) { return items.toArray(a); }
    @Override public boolean add(T t) { return items.add(t); }
    @Override public boolean remove(Object o) { return items.remove(o); }
    @Override public boolean containsAll(Collection<?> c) { return items.containsAll(c); }
    @Override public boolean addAll(Collection<? extends T> c) { return items.addAll(c); }
    @Override public boolean addAll(int index, Collection<? extends T> c) { return items.addAll(index, c); }
    @Override public boolean removeAll(Collection<?> c) { return items.removeAll(c); }
    @Override public boolean retainAll(Collection<?> c) { return items.retainAll(c); }
    @Override public void clear() { items.clear(); }
    @Override public T get(int index) { return items.get(index); }
    @Override public T set(int index, T element) { return items.set(index, element); }
    @Override public void add(int index, T element) { items.add(index, element); }
    @Override public T remove(int index) { return items.remove(index); }
    @Override public int indexOf(Object o) { return items.indexOf(o); }
    @Override public int lastIndexOf(Object o) { return items.lastIndexOf(o); }
    @Override public ListIterator<T> listIterator() { return items.listIterator(); }
    @Override public ListIterator<T> listIterator(int index) { return items.listIterator(index); }
    @Override public List<T> subList(int fromIndex, int toIndex) { return items.subList(fromIndex, toIndex); }

    public static final Parcelable.Creator<VKList> CREATOR = new Parcelable.Creator<VKList>() {
        @Override
        public VKList createFromParcel(Parcel in) {
            return new VKList(in);
        }

        @Override
        public VKList[] newArray(int size) {
            return new VKList[size];
        }
    };
}
