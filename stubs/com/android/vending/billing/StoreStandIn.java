// Stand-in for the Play store's billing service (IInAppBillingService over a Binder): nothing is ever paid; own() marks a product as already owned.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class StoreStandIn extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private final Context context;
    private final Set<String> owned = new LinkedHashSet<>();

    public StoreStandIn(Context context) {
        this.context = context;
    }

    public void own(String sku) {
        owned.add(sku);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 5) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        int api = data.readInt();
        String pkg = data.readString();
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", 0);
        reply.writeNoException();
        switch (code) {
            case 1: // isBillingSupported(api, pkg, type)
                reply.writeInt(api >= 3 && "inapp".equals(data.readString()) ? 0 : 3);
                return true;
            case 2: // getSkuDetails(api, pkg, type, skus): no product is listed in this store
                out.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                break;
            case 3: { // getBuyIntent(api, pkg, sku, type, payload)
                String sku = data.readString();
                if (owned.contains(sku)) {
                    out.putInt("RESPONSE_CODE", 7);
                    break;
                }
                Intent buy = new Intent(context, BuyScreen.class).putExtra("sku", sku);
                out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
                break;
            }
            case 4: { // getPurchases(api, pkg, type, token): the store holds no signing key, so signatures are empty
                ArrayList<String> list = new ArrayList<>(), signatures = new ArrayList<>();
                for (String sku : owned) {
                    try {
                        list.add(new JSONObject().put("packageName", pkg).put("productId", sku).put("purchaseState", 0)
                                .put("purchaseToken", "token:" + sku).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    signatures.add("");
                }
                // Unlike the Play store, whose answer also carries INAPP_PURCHASE_ITEM_LIST, this
                // stub sends only the data and signature lists.
                out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list);
                out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                break;
            }
            default: { // consumePurchase(api, pkg, token)
                String token = data.readString();
                reply.writeInt(token != null && owned.remove(token.substring(token.indexOf(':') + 1)) ? 0 : 8);
                return true;
            }
        }
        reply.writeInt(1);
        out.writeToParcel(reply, 0);
        return true;
    }

    /** The store's purchase screen: the buyer never pays, so it ends cancelled (response 1). */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }
}
