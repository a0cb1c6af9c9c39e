package app.tts.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ActivatedDevice Model
 */
public class ActivatedDevice {

    public String model;
    public String manufacturer;
    public String activationDate;
    public String identifier;

    /**
     * Only manufacturer, model, activationDate and identifier are kept on the instance.
     */
    public ActivatedDevice(String manufacturer, String model, String activationDate, String identifier,
                           String id, String deviceName) {
        super();
        this.manufacturer = manufacturer;
        this.model = model;
        this.activationDate = activationDate;
        this.identifier = identifier;
    }

    /**
     * Return an ActivatedDevice instance from json data. Static method to be called staticly.
     *
     * @param json The json representation of the device configuration.
     * @return An object configurated to represent the given json.
     */
    public static ActivatedDevice fromJson(JSONObject json) throws JSONException {
        String manufacturer = json.getString("device_manufacturer");
        String model = json.getString("device_model");
        String identifier = json.getString("device_identifier");
        String id = json.getString("id");
        String activationDate = json.getString("activation_datetime");
        String deviceName = json.getString("device_name");

        return new ActivatedDevice(manufacturer,model,activationDate,identifier,id,deviceName);
    }
}
