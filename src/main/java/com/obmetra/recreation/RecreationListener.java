package com.obmetra.recreation;

public interface RecreationListener
{
	/** A payment page reported a completed payment; true when it registered the app. */
	boolean notifyPayment(String strItem, String strTransactionId);
}
