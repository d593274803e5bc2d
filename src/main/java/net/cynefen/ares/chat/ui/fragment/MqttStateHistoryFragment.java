/*
 * Lists the MQTT connection's state-history entries as styled text. onCreate fills an ArrayAdapter
 * from the controller's MQTT connection, and refresh reloads it.
 */
package net.cynefen.ares.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.widget.ArrayAdapter;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.core.mqtt.Connection;

public class MqttStateHistoryFragment extends ListFragment {

    private ArrayAdapter<Spanned> arrayAdapter = null;
    private Connection connection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the MQTT connection's state history
        arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_mqtt_state_history);

        ChatController instance = ChatController.getInstance(getActivity());
        // Without an MQTT manager, no list adapter is set and connection stays null, so refresh
        // does nothing.
        if (instance.getMqttManager() != null) {
            connection = instance.getMqttManager().getConnection();
            Spanned[] list = connection.history();
            arrayAdapter.addAll(list);
            setListAdapter(arrayAdapter);
        }
    }

    /**
     * Reloads the connection's state history into the list
     */
    public void refresh() {
        // Clear the list view
        // and reload the data
        if (arrayAdapter != null && connection != null) {
            // Clearing before re-adding keeps old entries from being duplicated.
            arrayAdapter.clear();
            arrayAdapter.addAll(connection.history());
            arrayAdapter.notifyDataSetChanged();
        }
    }


}
