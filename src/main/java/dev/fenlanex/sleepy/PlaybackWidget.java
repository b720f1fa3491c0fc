/*
 * Shows a home-screen widget that mirrors the media session's current player. update draws title,
 * artist and the play or pause icon, and falls back to an idle view when there is no player or no
 * item. Buttons send prefixed broadcasts back to this provider. onReceive maps them to toggle,
 * next or previous on PlaybackService.instance's session player, then redraws. The service also
 * calls update from its ticker and on destroy.
 */
package dev.fenlanex.sleepy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

public class PlaybackWidget extends AppWidgetProvider {
  private static final String PREFIX = "dev.fenlanex.sleepy.widget.";

  static PendingIntent openApp(Context context) {
    final Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request codes 40 to 43 differ, so the system keeps these PendingIntents apart instead of
    // merging them into one.
    return PendingIntent.getActivity(context, 40, intent, PendingIntent.FLAG_IMMUTABLE);
  }

  private static PendingIntent command(Context context, String name, int request) {
    return PendingIntent.getBroadcast(context, request,
      new Intent(context, PlaybackWidget.class).setAction(PREFIX + name),
      PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    update(context, PlaybackService.instance == null ? null : PlaybackService.instance.widgetPlayer());
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    // Actions without the prefix go to AppWidgetProvider, which dispatches the standard widget
    // updates.
    if (action == null || !action.startsWith(PREFIX)) {
      super.onReceive(context, intent);
      return;
    }
    final Player player = PlaybackService.instance == null ? null : PlaybackService.instance.widgetPlayer();
    // Commands are dropped while the service is not running or nothing is loaded.
    if (player == null || player.getCurrentMediaItem() == null) return;
    switch (action.substring(PREFIX.length())) {
      case "toggle" -> {
        if (player.getPlayWhenReady()) player.pause();
        else player.play();
      }
      case "next" -> {
        if (player.hasNextMediaItem()) player.seekToNextMediaItem();
      }
      // seekToPrevious restarts the current item or goes to the previous one, depending on the
      // playback position.
      case "previous" -> player.seekToPrevious();
      default -> {
        return;
      }
    }
    update(context, player);
  }

  static void update(Context context, Player player) {
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    final ComponentName widget = new ComponentName(context, PlaybackWidget.class);
    // No widgets are placed, so building the views is skipped.
    if (manager.getAppWidgetIds(widget).length == 0) return;

    final boolean active = player != null && player.getCurrentMediaItem() != null;
    final MediaMetadata metadata = active ? player.getMediaMetadata() : MediaMetadata.EMPTY;
    final boolean playing = active && player.getPlayWhenReady();
    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sleepy_playback_widget);
    views.setTextViewText(R.id.sleepy_widget_title, metadata.title == null ? context.getString(R.string.app_name) : metadata.title);
    views.setTextViewText(R.id.sleepy_widget_artist,
      metadata.artist == null ? context.getString(R.string.widget_idle) : metadata.artist);
    views.setImageViewResource(R.id.sleepy_widget_toggle,
      playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    views.setContentDescription(R.id.sleepy_widget_toggle,
      context.getText(playing ? R.string.widget_pause : R.string.widget_play));
    views.setOnClickPendingIntent(R.id.sleepy_widget_meta, openApp(context));
    // While idle, toggle opens the app and next and previous get no click action; next also has
    // none when there is no next item.
    views.setOnClickPendingIntent(R.id.sleepy_widget_toggle, active ? command(context, "toggle", 41) : openApp(context));
    views.setOnClickPendingIntent(R.id.sleepy_widget_next,
      active && player.hasNextMediaItem() ? command(context, "next", 42) : null);
    views.setOnClickPendingIntent(R.id.sleepy_widget_previous, active ? command(context, "previous", 43) : null);
    manager.updateAppWidget(widget, views);
  }
}
