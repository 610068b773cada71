/*
 * Carries a purchase-flow failure, either as a ready message or as a phase and response code, and
 * turns it into display text on request. getMessage returns the stored message when there is no
 * code; otherwise it picks a format by phase and fills it with text chosen by code. getRetryAction
 * hands back the VendingInitEvent given at construction, which may be null.
 */
package com.prileza.host.purchase;

import android.content.Context;

import com.netop.host.v10.R;
import com.prileza.utils.common.WLog;

public final class VendingFailureEvent {

    /**
     * 1 selects the host-start format and 2 the purchase-init format; any other value, including
     * the 0 set by the shorter coded constructor, selects the purchase format.
     */
    private final int phase;
    /**
     * Null only for the message-only constructor, which is how getMessage tells the two forms
     * apart.
     */
    public final Integer errorCode;
    /** set when the helper was released before the failure came: nobody waits for it */
    public boolean cancelled;
    /**
     * True exactly when errorCode is null.
     */
    public final boolean messageOnly;
    private final String message;
    private final VendingInitEvent flags;

    /** @see #getMessage(Context) */
    public VendingFailureEvent(String errorMessage) {
        errorCode = null;
        phase = 0;
        message = errorMessage;
        flags = null;
        messageOnly = true;
    }

    /** @see #getMessage(Context) */
    public VendingFailureEvent(int codeResponse, String errorMessage) {
        // Delegates with phase 0 and no retry flags, so this form also logs the message.
        this(0, codeResponse, errorMessage, null);
    }

    public VendingFailureEvent(int codePhase, int codeResponse, String errorMessage, VendingInitEvent arg) {
        messageOnly = false;
        errorCode = codeResponse;
        phase = codePhase;
        message = errorMessage;
        flags = arg;

        // Only the coded constructors log; the message-only form does not.
        WLog.w(errorMessage);
    }

    public final VendingInitEvent getRetryAction() {
        return flags;
    }

    /** description of code or message for the code */
    public final String getMessage(Context context) {
        if(errorCode == null)
        {
            return message;
        }

        int baseHint = 0;
        if(phase == 1) {
            baseHint = R.string.about_vending_error_on_host_start_fmt;
        } else if(phase == 2){
            baseHint = R.string.about_vending_error_on_purchase_init_fmt;
        } else {
            baseHint = R.string.about_vending_error_on_purchase_fmt;
        }

        String description;

        // Codes 1 and -1005 give the cancelled text alone; the other listed codes join the phase
        // format, ": " and a specific text. For example, phase 2 with code 3 yields the
        // purchase-init format around the billing-unavailable text.
        switch(errorCode.intValue()) {
            case 1:
                description = context.getString(R.string.about_vending_canceled);
                break;
            case -1020:
                description = context.getString(baseHint, ": ",
                        context.getString(R.string.about_vending_no_network));
                break;
            case 3:
                description = context.getString(baseHint, ": ",
                        context.getString(R.string.about_vending_billing_unavailable));
                break;
            case 4:
                description = context.getString(baseHint, ": ",
                        context.getString(R.string.about_vending_item_unavailable,
                                context.getString(R.string.brand_company_name)));
                break;
            case -1003:
                description = context.getString(baseHint, ": ",
                        context.getString(R.string.about_vending_signature_failed,
                                context.getString(R.string.brand_company_name)));
                break;
            case -1005:
                description = context.getString(R.string.about_vending_canceled);
                break;
            case 7:
                description = context.getString(baseHint, ": ",
                        context.getString(R.string.about_vending_already_owned));
                break;
            // Unlisted codes use " " as the separator and a general text that includes the code
            // and the company name.
            default:
                description = context.getString(baseHint, " ",
                        context.getString(R.string.about_vending_purchase_failed_general_fmt,
                                errorCode, context.getString(R.string.brand_company_name)));
                break;
        }

        return description;
    }
}
