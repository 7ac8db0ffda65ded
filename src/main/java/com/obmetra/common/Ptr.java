/*
 * Mutable holder for one reference, null unless given one; set replaces it and returns the
 * previous value.
 */
package com.obmetra.common;

public class Ptr<O>
{
   public Ptr()
   {
      //--- initializes to null
   }

   public Ptr(O pObj)
   {
      _value=pObj;
   }

   public void clear()
   {
      _value=null;
   }

   public O get()
   {
      return _value;
   }

   // returns previous value
   public O set(O pObj)
   {
      O pOld=_value;
      _value=pObj;
      return pOld;
   }

   O _value;
}
