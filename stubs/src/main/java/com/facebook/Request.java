// Stand-in for the Facebook Android SDK (no sign-in service here): no Graph API is called. The "me"
// request answers with the session's own user id, or a null user when the session is not opened.
// Like the real SDK, executeAsync answers on the main thread: the callback is posted to the main
// looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = (session != null && session.isOpened())
                        ? new User(session.getUserId()) : null;
                if (callback != null)
                    callback.onCompleted(user, new Response());
            }
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static class User implements GraphUser {
        private final String id;

        User(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }
    }
}
