/*
 * Keeps an ArrayList that serves both as a java.util.List and as a Swing ListModel. Every change
 * made through List methods then reaches JList listeners as added, removed or changed events. Each
 * mutator first edits the wrapped list, then fires an event whose index range comes from the
 * position or the sizes before and after. Iterators are wrapped so that remove, set and add
 * through them also fire events; they track the index of the element last returned.
 */
package com.bellelor.swing.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractListModel;

public class GenericListModel<T extends Serializable> extends AbstractListModel implements List<T>, Serializable {

    public int getSize() {
        return getWrapped().size();
    }

    public Object getElementAt(int index) {
        // An out-of-range index gives null instead of an exception.
        return (index >= 0) && (index < getSize()) ? getNthElement(index) : null;
    }

    /**
     * An overridable hook that getElementAt calls only after its range check.
     */
    protected Object getNthElement(int index) {
        return getWrapped().get(index);
    }

    public int size() {
        return getWrapped().size();
    }

    public boolean isEmpty() {
        return getWrapped().isEmpty();
    }

    public boolean contains(Object o) {
        return getWrapped().contains(o);
    }

    public Iterator<T> iterator() {
        // Returns the event-firing iterator, so removals through it still notify listeners.
        return listIterator();
    }

    public Object[] toArray() {
        return getWrapped().toArray();
    }

    /**
     * This method's T shadows the class's T; dest decides the array type.
     */
    public <T> T[] toArray(T[] dest) {
        return getWrapped().toArray(dest);
    }

    /**
     * The index reported is the appended position, the last one, even when o has an earlier
     * duplicate.
     */
    public boolean add(T o) {
        List<T> into = getWrapped();
        boolean returns = into.add(o);
        if (returns) {
            int location = into.size() - 1;
            returns = location >= 0;
            if (returns)
                fireIntervalAdded(this, location, location);
        }

        return returns;
    }

    public boolean remove(Object o) {
        boolean returns = contains(o);
        if (returns) {
            // The index is taken before removing, because remove(Object) drops the first match,
            // which is the indexOf position. For [a,b,a], removing a reports index 0.
            int location = indexOf(o);
            returns = getWrapped().remove(o);
            if (returns)
                fireIntervalRemoved(this, location, location);
        }

        return returns;
    }

    public boolean containsAll(Collection<?> c) {
        return getWrapped().containsAll(c);
    }

    /**
     * clear reports removal of the whole old range, then addAll reports the new range as one
     * addition.
     */
    public void setAll(List<? extends T> c) {
        clear();
        addAll(c);
    }

    public List<T> getAll() {
        ArrayList<T> returns = new ArrayList<T>();
        // Copies through this model's iterator into a new list, so later model changes do not
        // affect the result.
        returns.addAll(this);
        return returns;
    }

    public boolean addAll(Collection<? extends T> c) {
        int oldSize = size();
        boolean returns = getWrapped().addAll(c);
        if (returns) {
            int newSize = size();
            // For example, a size of 3 growing by 2 fires an addition over 3..4.
            if (newSize > oldSize)
                fireIntervalAdded(this, oldSize, newSize - 1);
        }

        return returns;
    }

    public boolean removeAll(Collection c) {
        int oldSize = size();
        boolean returns = getWrapped().removeAll(c);
        if (returns) {
            int newSize = size();
            if (oldSize > newSize) {
                // Removed elements may come from anywhere, so the tail is reported removed and the
                // remaining rows changed. For example, 5 elements shrinking to 3 fires a removal
                // spanning 4 and 3, then a change over 0..2.
                fireIntervalRemoved(this, oldSize - 1, newSize);
                if (newSize > 0)
                    fireContentsChanged(this, 0, newSize - 1);
            }
        }

        return returns;
    }

    public boolean retainAll(Collection c) {
        int oldSize = size();
        boolean returns = getWrapped().retainAll(c);
        if (returns) {
            int newSize = size();
            if (oldSize > newSize) {
                // Reported the same way as removeAll.
                fireIntervalRemoved(this, oldSize - 1, newSize);
                if (newSize > 0)
                    fireContentsChanged(this, 0, newSize - 1);
            }
        }

        return returns;
    }

    public void clear() {
        int end = getSize();
        // An empty model fires nothing. Otherwise listeners hear of the removal of 0..end-1 before
        // the wrapped list is emptied.
        if (end > 0) {
            fireIntervalRemoved(this, 0, end - 1);
            getWrapped().clear();
        }
    }

    /**
     * The backing storage. Every read and write goes through getWrapped, which a subclass can
     * override to supply another list.
     */
    private List<T> wrapped = new ArrayList<T>();

    protected List<T> getWrapped() {
        return wrapped;
    }

    public boolean addAll(int index, Collection<? extends T> c) {
        int oldSize = size();
        boolean returns = getWrapped().addAll(index, c);
        if (returns) {
            int newSize = size();
            if (newSize > oldSize)
                fireIntervalAdded(this, index, index + newSize - oldSize - 1);
        }

        return returns;
    }

    public T get(int index) {
        return getWrapped().get(index);
    }

    /**
     * Lets callers report changes made inside elements the model already holds.
     */
    public void fireContentsChanged(int lowIndex, int highIndex) {
        fireContentsChanged(this, lowIndex, highIndex);
    }

    /**
     * Fires one change event per matching position, matching by equals or both null. For [x,y,x]
     * and x, events fire at 0 and 2.
     */
    public void elementChanged(Object element) {
        for (int index = 0; index < getSize(); index++) {
            Object ei = getElementAt(index);
            if (((element != null) && (element.equals(ei))) || ((element == null) && (ei == null)))
                fireContentsChanged(this, index, index);
        }
    }

    public T set(int index, T value) {
        T old = getWrapped().set(index, value);
        fireContentsChanged(this, index, index);
        return old;
    }

    public void add(int index, T value) {
        getWrapped().add(index, value);
        fireIntervalAdded(this, index, index);
    }

    public T remove(int index) {
        T old = getWrapped().remove(index);
        fireIntervalRemoved(this, index, index);
        return old;
    }

    public int lastIndexOf(Object o) {
        return getWrapped().lastIndexOf(o);
    }

    public ListIterator<T> listIterator() {
        ListIterator<T> returns = getWrapped().listIterator();
        return new WrappedIterator<T>(returns);
    }

    public ListIterator<T> listIterator(int index) {
        ListIterator<T> returns = getWrapped().listIterator(index);
        return new WrappedIterator<T>(returns);
    }

    public List<T> subList(int start, int end) {
        // The returned view is the wrapped list's own sublist, so changes through it fire no
        // events.
        return getWrapped().subList(start, end);
    }

    public int indexOf(Object o) {
        return getWrapped().indexOf(o);
    }

    /**
     * An inner class, so its fire calls can reach the enclosing model.
     */
    public class WrappedIterator<T> implements ListIterator<T> {
        private ListIterator<T> wrapped;

        public WrappedIterator(ListIterator<T> wrapped) {
            this.wrapped = wrapped;
        }

        public boolean hasNext() {
            return wrapped.hasNext();
        }

        /**
         * Index of the element last returned by next or previous; remove and set report at this
         * index. It is -1 after remove.
         */
        private int currentIndex = -1;

        public T next() {
            // nextIndex read before next equals the index of the element about to be returned.
            currentIndex = wrapped.nextIndex();
            return wrapped.next();
        }

        public boolean hasPrevious() {
            return wrapped.hasPrevious();
        }

        public T previous() {
            currentIndex = wrapped.previousIndex();
            return wrapped.previous();
        }

        public int nextIndex() {
            return wrapped.nextIndex();
        }

        public int previousIndex() {
            return wrapped.previousIndex();
        }

        public void remove() {
            wrapped.remove();
            fireIntervalRemoved(GenericListModel.this, currentIndex, currentIndex);
            currentIndex = -1;
        }

        public void set(T value) {
            wrapped.set(value);
            fireContentsChanged(GenericListModel.this, currentIndex, currentIndex);
        }

        public void add(T value) {
            wrapped.add(value);
            // The new element stands just before the cursor.
            fireIntervalAdded(GenericListModel.this, wrapped.previousIndex(), wrapped.previousIndex());
        }
    }
}
