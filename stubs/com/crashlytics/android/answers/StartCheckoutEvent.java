// Stand-in for the Answers start-checkout event (not served here).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent extends AnswersEvent {

  public StartCheckoutEvent() {
    super("startCheckout");
  }

  /**
   * Kept as given; the library stores the total in micros.
   */
  public void putTotalPrice(BigDecimal totalPrice) {
    put("totalPrice", totalPrice);
  }

  public void putCurrency(Currency currency) {
    put("currency", currency);
  }

  public void putItemCount(int itemCount) {
    put("itemCount", itemCount);
  }
}
