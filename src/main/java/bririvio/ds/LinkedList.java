/*
 * Keeps a first-in first-out queue of distinct values as a doubly linked chain, with a Hashtable
 * from each value to its node so that membership tests and removal from the middle need no walk.
 * add appends at the tail, poll takes from the head and remove unlinks any node, and each of them
 * locks on the list itself.
 */
package bririvio.ds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import bririvio.util.Util;

public class LinkedList<TYPE> {
  LinkedListElement<TYPE> mRoot = null;
  LinkedListElement<TYPE> mLast = null;
  /**
   * Holds exactly the values in the chain, so its size is the element count; being a Hashtable it
   * accepts no null values.
   */
  Hashtable<TYPE, LinkedListElement<TYPE>>  mHt = new Hashtable<TYPE, LinkedListElement<TYPE>>();
  
  public int count() {
    return mHt.size();
  }
  public void add(TYPE data) {
    LinkedListElement<TYPE> element = new LinkedListElement<TYPE>(data);
    
    synchronized(this) {
      // A value already present is logged and dropped, leaving the chain unchanged.
      if(mHt.containsKey(data)) {
        Util.llog("ERROR {} exists");
        return;
      }
      mHt.put(data, element);
      
      if (mLast == null) {
        mRoot = element;
        mLast = element;
      } else {
        element.setPprev(mLast);
        mLast.setPnext(element);
        mLast = element;
      }
    }
  }
  
  public TYPE poll() {
    LinkedListElement<TYPE> link = null;
    synchronized(this) {
      if (mRoot == null) {
        return null;
      }
      
      link = mRoot;
      // Head and tail are the same node only when one element is left.
      if (mRoot.equals(mLast)) {
        mRoot = null;
        mLast = null;
      } else {
        mRoot = mRoot.getPnext();
        mRoot.setPprev(null);
      }
      mHt.remove(link.getData());
      return link.getData();
    }
  }

  public void remove(TYPE data) {
    synchronized(this) {
    LinkedListElement<TYPE> element = mHt.get(data);
    if (element == null) {
      return;
    }
    
    if (mRoot.equals(element)) {
      mRoot = mRoot.getPnext();
      if( mRoot!= null)
        mRoot.setPprev(null);
    }
    
    if (mLast.equals(element)) {
      mLast = mLast.getPprev();
    }
    
    // Neighbours are relinked after root and last have moved, so a head or tail node simply has a
    // null side here.
    LinkedListElement<TYPE> prev = element.getPprev();
    if (prev != null) {
      prev.setPnext(element.getPnext());
    }
    LinkedListElement<TYPE> next = element.getPnext();
    if (next !=null) {
      next.setPprev(element.getPprev());
    }
    mHt.remove(data);
    }
  }
  
  
  public List<TYPE> elements() {
    synchronized(this) {


    List<TYPE> list = new ArrayList<TYPE>();
    LinkedListElement<TYPE> cur = mRoot;
    
    while (cur != null) {
      list.add(cur.getData());
      cur = cur.getPnext();
    }
    return list;
    }
  }
  
  public boolean containsKey(TYPE data) {
    synchronized(this) {
      if( mHt.containsKey(data)) {
        return true;
      }
      return false;
    }
  }
  
  
  
  
}
