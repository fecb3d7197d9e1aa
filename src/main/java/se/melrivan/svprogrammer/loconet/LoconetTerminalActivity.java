/*
 * Terminal screen for one switch address. It finds the shared Handler by the id passed in the
 * intent and listens to it for raw packets, which appear as hex lines with the newest on top. It
 * also feeds SwitchMessageHandler, whose decoded switch reports move the toggle when they match
 * the typed address. Editing the address sends a state query, tapping the toggle sends a switch
 * request, and the address is saved to preferences on pause and restored on create.
 */
package se.melrivan.svprogrammer.loconet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvavik.R;

import java.math.BigInteger;

import se.melrivan.svprogrammer.Handler;
import se.melrivan.svprogrammer.sv.MaxSizeTextWatcher;

public class LoconetTerminalActivity extends Activity implements SwitchMessageHandler.SwitchMessageCallback, TextWatcher, Handler.PacketCallback {

    private EditText editText;
    private ToggleButton toggleButton;
    private TextView terminalTextView;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loconet_terminal_layout);

        //Get views
        editText = (EditText) findViewById(R.id.terminalAddressInput);
        toggleButton = (ToggleButton) findViewById(R.id.thrownClosedToggleButton);
        terminalTextView = (TextView) findViewById(R.id.terminalTextView);

        //Setup views
        editText.addTextChangedListener(new MaxSizeTextWatcher(BigInteger.valueOf(2048)));
        editText.addTextChangedListener(this);

        //Register handler
        handler = Handler.getFromId(getIntent().getLongExtra("se.melrivan.svprogrammer.handlerId", 0));
        handler.register(this);
        SwitchMessageHandler.registerHandler(handler);
        SwitchMessageHandler.registerCallback(this);

        //Get previous address
        SharedPreferences preferences = getSharedPreferences("TerminalPreferences", MODE_PRIVATE);
        // setText fires afterTextChanged, so the restored address is queried at once; a stored 0,
        // which is also the default, sends nothing.
        editText.setText(Integer.toString(preferences.getInt("address", 0)));
    }

    @Override
    protected void onPause() {
        //Write preferences
        SharedPreferences.Editor editor = getSharedPreferences("TerminalPreferences", MODE_PRIVATE).edit();
        // commit writes synchronously before the pause continues.
        editor.putInt("address", Integer.parseInt(editText.getText().toString()));
        editor.commit();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //Unregister handler
        SwitchMessageHandler.unregisterHandler(handler);
        SwitchMessageHandler.unregisterCallback(this);
        handler.unregister(this);
        super.onDestroy();
    }

    @Override
    public void readMessage(final SwitchMessage msg) {
        // Only switch reports change the toggle; requests and state queries that pass through the
        // decoder are ignored.
        if (msg.getOPCode() == SwitchMessage.OPC_SW_REP)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread so the views are only touched there, whatever
                    // thread delivered the message.
                    final int myAddress = Integer.parseInt(editText.getText().toString());
                    // Both sides are 1-based, since getAddress adds one to the wire address.
                    if (msg.getAddress() == myAddress)
                        toggleButton.setChecked(msg.isThrown());
                }
            });
        }
    }

    /**
     * When this runs, the click has already flipped the toggle, so isChecked holds the state the
     * user asked for. That state is sent as thrown or closed, then the toggle is flipped back so
     * that only a matching report changes what it shows.
     */
    public void thrownClosedToggleClicked(View v) {
        //Send message
        int address = Integer.parseInt(editText.getText().toString());
        // Address 0 is skipped because the packet builder subtracts one before encoding.
        if (address != 0)
            handler.send(LocoNetMessageUtils.createSwitchRequestMessage(address, toggleButton.isChecked()));

        //Automatically uncheck toggle
        toggleButton.setChecked(!toggleButton.isChecked());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit queries the new address's state; a switch report for that address later sets
        // the toggle through readMessage.
        int address = Integer.parseInt(s.toString());
        if (address != 0)
            handler.send(LocoNetMessageUtils.createSwitchStateMessage(address));
    }

    @Override
    public void readMessage(final byte[] packet) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Bytes print unpadded and in lowercase, so {0xB1, 0x05, 0x30} becomes "b1 5 30".
                // The new line goes in front of the old text, which keeps the newest packet on
                // top.
                StringBuilder builder = new StringBuilder(packet.length * 3 + terminalTextView.getText().length());
                for (int i = 0; i < packet.length; i++) {
                    builder.append(Integer.toHexString(packet[i] & 0xFF));
                    if (i != packet.length - 1)
                        builder.append(' ');
                }
                builder.append('\n');
                builder.append(terminalTextView.getText());

                terminalTextView.setText(builder);
            }
        });
    }
}
