/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the sign-in service (login and logout)
 * over the sample site's users.
 */
package stubserver;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralnono.lbs.protocol.auth.request.proto.LoginRequestProto.LoginRequestMessage;
import com.ralnono.lbs.protocol.auth.response.proto.LoginResponseProto.LoginResponseMessage;
import com.ralnono.lbs.protocol.auth.response.proto.UserProto.SiteMessage;
import com.ralnono.lbs.protocol.auth.response.proto.UserProto.UserMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * {@code B/rest/api/auth/login}: a LoginRequestMessage whose password must be md5hex(login + "SALT_PLACEHOLDER" +
 * the user's password in users.csv), else 401 {@link #ERR_LOGIN}; answers LoginResponseMessage{user{login, name,
 * sites, role, first_attribute = colour}, api_key = the site's key, token = a new token kept for the user}.
 * {@code B/rest/api/auth/logout}: forgets the token of the {@code ISToken} header; empty 200.
 */
public final class AuthRoutes implements Router.RouteSet {

	/** Error code: unknown login or wrong password (401). */
	public static final String ERR_LOGIN = "INVALIDLOGIN";
	/** The app version the sample site is published for (the init route serves any). */
	static final int SITE_VERSION = 1;
	/** The sample site's label. */
	static final String SITE_LABEL = "Sample site";

	@Override
	public void register(Router aRouter, final StubServer aServer) {
		aRouter.add("/rest/api/auth/login", new Router.Handler() {
			@Override
			public Response handle(Request aRequest) throws IOException {
				return login(aServer.getSite(), aRequest);
			}
		});
		aRouter.add("/rest/api/auth/logout", new Router.Handler() {
			@Override
			public Response handle(Request aRequest) {
				return Response.empty();
			}
		});
	}

	private Response login(SampleSite aSite, Request aRequest) throws IOException {
		LoginRequestMessage request;
		try {
			request = LoginRequestMessage.parseFrom(aRequest.getBody());
		} catch (InvalidProtocolBufferException e) {
			return Response.error(400, Response.ERR_BAD_REQUEST, "Not a LoginRequestMessage");
		}
		SiteUsers.User user = SiteUsers.read(aSite).get(request.getLogin());
		if (user == null || !PackageBuilder.md5Hex((user.login + "SALT_PLACEHOLDER" + user.password)
				.getBytes(StandardCharsets.UTF_8)).equals(request.getPassword())) {
			return Response.error(401, ERR_LOGIN, "Wrong login or password");
		}
		String token = UUID.randomUUID().toString();
		SiteMessage site = SiteMessage.newBuilder()
				.setId(aSite.getId())
				.setLabel(SITE_LABEL)
				.addVersions(SITE_VERSION)
				.addAllLangs(aSite.getLanguages())
				.build();
		UserMessage userMessage = UserMessage.newBuilder()
				.setLogin(user.login)
				.setName(user.name)
				.addSites(site)
				.setRole(user.role)
				.setFirstAttribute(user.color)
				.build();
		return Response.ok(LoginResponseMessage.newBuilder()
				.setUser(userMessage)
				.setApiKey(aSite.getApiKey())
				.setToken(token)
				.build());
	}
}
