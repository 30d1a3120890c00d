package com.kwai.opensdk.allin.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a finished payment: the product id and the extension the order carried.
 */
public class PayResultModel {
    private String productID;
    private String extension;

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * The result as a JSON object text with the keys "productID" and "extension" (a missing
     * value is left out).
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("productID", productID);
            json.put("extension", extension);
        } catch (JSONException e) {
            // put fails only for non-finite numbers; both values are strings
        }
        return json.toString();
    }
}
