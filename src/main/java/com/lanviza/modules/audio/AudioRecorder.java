package com.lanviza.modules.audio;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.SdkContext;
import com.lanviza.library.api.ServerApi;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.utils.Keys;

import java.io.ByteArrayInputStream;

/**
 * Uploads the audio samples the app hands in to the current session. Samples given while no
 * session is active are dropped.
 */
public class AudioRecorder {

    private final SdkContext sdk;

    public AudioRecorder(SdkContext sdk) {
        this.sdk = sdk;
    }

    public void addSample(AudioSample sample) {
        // Samples without data are dropped before any session or sender check.
        if (sample == null || sample.getData() == null) {
            Log.w(Constants.TAG, "Ignoring an empty audio sample");
            return;
        }

        // Unlike attached files, samples arriving without an active session are not kept for
        // later.
        ServerApi sender = sdk.getSession().getSender();
        if (!sdk.isSessionActive() || sender == null) {
            Log.w(Constants.TAG, "Ignoring an audio sample, no active session");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("sessionToken", sdk.getSession().getTester());
        params.put("format", sample.getFormat());
        // The timestamp is sent as a decimal string of milliseconds.
        params.put("timestamp", String.valueOf(sample.getTimestamp()));
        params.putStream("audio", new ByteArrayInputStream(sample.getData()));

        // The callback keeps only the byte count, not the sample.
        final int size = sample.getData().length;
        sender.sendAudio(params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String response) {
                Log.e(Constants.TAG, "Could not send audio sample of " + size + " bytes: " + Keys.firstLine(response), error);
            }
        });
    }
}
