package com.obtato.bhs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
