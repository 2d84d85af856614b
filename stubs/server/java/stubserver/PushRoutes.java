/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the LBS location push, answering with the
 * meet-me positions of the pushing user's groups.
 */
package stubserver;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralnono.lbs.protocol.messages.request.location.message.LocationRequest;
import com.ralnono.lbs.protocol.messages.response.message.LocationResponseProto;
import com.ralnono.lbs.protocol.messages.response.result.LocationResultProto;

/**
 * {@code B/lbs/rest/api/{S}/{V}/loc/push/{L}} (the SDK's call 4): unknown site → 404 UNKNOWNSITE; a body that is not a
 * LocationRequest → 400; else a LocationResponse whose LocationResult is empty without a meet_me_request, and with one
 * carries {@link MeetMeRoutes#push}'s answer (the user's position recorded) in meet_me_response.
 */
final class PushRoutes implements Router.RouteSet {

	private final MeetMeRoutes meetMe;

	/** @param aMeetMe the meet-me service whose users and groups the push reads and changes */
	PushRoutes(MeetMeRoutes aMeetMe) {
		meetMe = aMeetMe;
	}

	@Override
	public void register(Router aRouter, final StubServer aServer) {
		aRouter.add("/lbs/rest/api/([^/]+)/[^/]+/loc/push/[^/]+", new Router.Handler() {
			@Override
			public Response handle(Request aRequest) {
				if (InitRoutes.findSite(aServer, aRequest.group(1)) == null) {
					return Response.error(404, Response.ERR_UNKNOWN_SITE, "Unknown site " + aRequest.group(1));
				}
				LocationRequest request;
				try {
					request = LocationRequest.parseFrom(aRequest.getBody());
				} catch (InvalidProtocolBufferException e) {
					return Response.error(400, Response.ERR_BAD_REQUEST, "Not a LocationRequest");
				}
				LocationResultProto.LocationResult.Builder result = LocationResultProto.LocationResult.newBuilder();
				if (request.getModuleRequest().hasMeetMeRequest()) {
					result.setMeetMeResponse(meetMe.push(request.getModuleRequest().getMeetMeRequest().getUserId(),
							request.hasPosition() ? request.getPosition() : null));
				}
				return Response.ok(LocationResponseProto.LocationResponse.newBuilder().setResult(result).build());
			}
		});
	}
}
