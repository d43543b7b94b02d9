package com.obtato.bhs;

/**
 * Listener for a single item load. It passes a successful result to the activity for the item it
 * was created with.
 */
final class Audio359368$16 implements ItemLoader.Listener
{
    final Audio359368 this$0;
    final AudioItem val$item;

    Audio359368$16(Audio359368 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadedItem loadedItem)
    {
        Audio359368.access$3300(this$0, val$item, loadedItem);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // For these errors, keep the HTML that came back from the failed load
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = html;
        }
    }
}
