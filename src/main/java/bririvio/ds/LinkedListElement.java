/*
 * Node of a doubly linked list that holds one data value with links to the next and previous
 * nodes. The data is fixed at construction, while both links start null and are set from outside.
 */
package bririvio.ds;

public class LinkedListElement<TYPE> {
  TYPE data = null;
  LinkedListElement<TYPE> pnext = null;
  LinkedListElement<TYPE> pprev = null;

  public LinkedListElement(TYPE data) {
    this.data = data;
  }
  public TYPE getData() {
    return data;
  }
  public LinkedListElement<TYPE> getPnext() {
    return pnext;
  }
  public void setPnext(LinkedListElement<TYPE> pnext) {
    this.pnext = pnext;
  }
  public LinkedListElement<TYPE> getPprev() {
    return pprev;
  }
  public void setPprev(LinkedListElement<TYPE> pprev) {
    this.pprev = pprev;
  }
}
