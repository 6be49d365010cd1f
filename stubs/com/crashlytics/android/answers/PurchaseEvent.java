// Stand-in for the Answers purchase event (not served here).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent extends AnswersEvent {

  public PurchaseEvent() {
    super("purchase");
  }

  /**
   * Kept as given; the library stores the price in micros.
   */
  public void putItemPrice(BigDecimal itemPrice) {
    put("itemPrice", itemPrice);
  }

  public void putCurrency(Currency currency) {
    put("currency", currency);
  }

  public void putItemId(String itemId) {
    put("itemId", itemId);
  }
}
