/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the analytics upload service, which keeps
 * the event batches it receives.
 */
package stubserver;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralnono.lbs.protocol.analytics.messages.AnalyticsProtos.EventBatchMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@code B/analytics} (SiteInfo.url): parses the body as an EventBatchMessage (400 {@link Response#ERR_BAD_REQUEST}
 * when it does not parse), keeps it in the server's received list ({@link #received(StubServer)}); empty 200.
 */
public final class AnalyticsRoutes implements Router.RouteSet {

	private static final Map<StubServer, List<EventBatchMessage>> RECEIVED =
			Collections.synchronizedMap(new WeakHashMap<StubServer, List<EventBatchMessage>>());

	/** @return the batches aServer received so far, oldest first (a copy) */
	public static List<EventBatchMessage> received(StubServer aServer) {
		List<EventBatchMessage> batches = RECEIVED.get(aServer);
		return batches == null ? new ArrayList<EventBatchMessage>() : new ArrayList<EventBatchMessage>(batches);
	}

	@Override
	public void register(Router aRouter, StubServer aServer) {
		final List<EventBatchMessage> batches = new CopyOnWriteArrayList<EventBatchMessage>();
		RECEIVED.put(aServer, batches);
		aRouter.add(InitRoutes.ANALYTICS_PATH, new Router.Handler() {
			@Override
			public Response handle(Request aRequest) {
				try {
					batches.add(EventBatchMessage.parseFrom(aRequest.getBody()));
				} catch (InvalidProtocolBufferException e) {
					return Response.error(400, Response.ERR_BAD_REQUEST, "Not an EventBatchMessage");
				}
				return Response.empty();
			}
		});
	}
}
