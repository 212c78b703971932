/*
 * Builds the Gson instances used to read and write API payloads and entities. Both create methods
 * apply one setup: reflective handling limited to @Expose fields, a polymorphic factory that
 * chooses the ApiResponseWithId subclass from "func", hand-written deserializers for responses
 * whose JSON differs from the entity, an interceptor factory, adapters for classes listed through
 * registerClass, and adapters for dates and enum-like types. create() builds a new Gson on every
 * call. create(Class) leaves out the adapters of the given class and caches the result, which lets
 * Deserializer and Serializer handle a class's own fields without calling themselves again.
 */
package com.ralmefen.app.service.gson;

import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.ContactString;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.ToInviteEntity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.typeadapter.gson.BusinessState;
import com.ralmefen.app.entity.typeadapter.gson.Contact;
import com.ralmefen.app.entity.typeadapter.gson.EyesColor;
import com.ralmefen.app.entity.typeadapter.gson.InvitationState;
import com.ralmefen.app.entity.typeadapter.gson.MaritalStatus;
import com.ralmefen.app.entity.typeadapter.gson.Physique;
import com.ralmefen.app.entity.typeadapter.gson.SkinColor;
import com.ralmefen.app.service.gson.extras.interceptors.InterceptorFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.ralmefen.app.service.gson.util.ActiveDeserializer;
import com.ralmefen.app.service.gson.util.ActiveSerializer;
import com.ralmefen.app.service.gson.util.DateTimeDeserializer;
import com.ralmefen.app.service.gson.util.DateTimeSerializer;
import com.ralmefen.app.service.orm.Entity;
import com.ralmefen.app.service.response.AddContactsResponse;
import com.ralmefen.app.service.response.ApiResponseWithId;
import com.ralmefen.app.service.response.AspirantsDeserializer;
import com.ralmefen.app.service.response.AspirantsResponse;
import com.ralmefen.app.service.response.BlacklistResponse;
import com.ralmefen.app.service.response.BusinessDeserializer;
import com.ralmefen.app.service.response.BusinessResponse;
import com.ralmefen.app.service.response.CandidatesDeserializer;
import com.ralmefen.app.service.response.CandidatesResponse;
import com.ralmefen.app.service.response.ContactDeserializer;
import com.ralmefen.app.service.response.ContactsResponse;
import com.ralmefen.app.service.response.EmployeesDeserializer;
import com.ralmefen.app.service.response.EmployeesResponse;
import com.ralmefen.app.service.response.EvaluateResponse;
import com.ralmefen.app.service.response.FinishWorkResponse;
import com.ralmefen.app.service.response.JoinResponse;
import com.ralmefen.app.service.response.MessageDeserializer;
import com.ralmefen.app.service.response.MessagesDeserializer;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.MixDataDeserializer;
import com.ralmefen.app.service.response.MixDeserializer;
import com.ralmefen.app.service.response.MixResponse;
import com.ralmefen.app.service.response.OfferDeserializer;
import com.ralmefen.app.service.response.OfferLikeResponse;
import com.ralmefen.app.service.response.OffersDataDeserializer;
import com.ralmefen.app.service.response.OffersInfoDeserializer;
import com.ralmefen.app.service.response.OffersInfoResponse;
import com.ralmefen.app.service.response.OffersResponse;
import com.ralmefen.app.service.response.RacesDeserializer;
import com.ralmefen.app.service.response.RacesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.response.ResponseListDeserializer;
import com.ralmefen.app.service.response.SendMessageResponse;
import com.ralmefen.app.service.response.SignInDataDeserializer;
import com.ralmefen.app.service.response.SignInDeserializer;
import com.ralmefen.app.service.response.SignInResponse;
import com.ralmefen.app.service.response.SyncDataDeserializer;
import com.ralmefen.app.service.response.SyncResponse;
import com.ralmefen.app.service.response.UVisibilityResponse;
import com.ralmefen.app.service.response.UserStatsDeserializer;
import com.ralmefen.app.service.response.UserStatsResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GsonFactory
{

	/**
	 * Entity classes added by registerClass, read on each build by both create methods, so a class
	 * must be registered before the Gson meant to handle it is built. Duplicates are kept as extra
	 * entries.
	 */
	private static List<Class<? extends Entity>> classes = new ArrayList<Class<? extends Entity>>();

	/**
	 * Cache for create(Class), keyed by the class whose own adapters were left out. Entries are
	 * never removed or rebuilt.
	 */
	private static Map<Class<? extends Entity>, Gson> gsonMap = new HashMap<Class<? extends Entity>, Gson>();

	/**
	 * One shared Deserializer and one shared Serializer are registered for every class in the
	 * list; neither has fields in the shown code.
	 */
	private static Deserializer deserializer = new Deserializer();

	private static Serializer serializer = new Serializer();

	/**
	 * Registra una clase que usara un Type adapter, lo que permite deserializar
	 * tipos polimorficos. <br/>
	 * esta registracion se hace de forma estatica y con esto se consigue que
	 * cualquier instancia de la clase que se reciba se construya a partir del
	 * resultado y no quede una instancia distinta.
	 * 
	 * @param clazz
	 */
	public static <T extends Entity<T>> void registerClass(Class<T> clazz)
	{
		// Only appends to the list. Nothing changes until a later create call builds a Gson, and
		// Gsons already cached by create(Class) never see the new class.
		classes.add(clazz);
	}

	/**
	 * Not cached: each call repeats the whole builder setup and returns a fresh Gson that maps
	 * every registered entity class to the shared Deserializer and Serializer.
	 */
	public static Gson create()
    {

		// Reflective reading and writing skip fields without @Expose; types with their own adapter
		// below are handled entirely by that adapter.
		GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();

		new TypeToken<ApiResponseWithId>() {};

		// Picks the concrete response class from the "func" property of the JSON object. For
		// example, {"func":"get_races",...} is read as RacesResponse, while "change_pwd" yields a
		// plain ApiResponseWithId. It acts only when ApiResponseWithId itself is the requested
		// type, and an unregistered label makes the library throw JsonParseException.
		RuntimeTypeAdapterFactory<ApiResponseWithId> typeFactory = RuntimeTypeAdapterFactory.of(ApiResponseWithId.class, "func")
                .registerSubtype(SyncResponse.class, "user")
                .registerSubtype(EmployeesResponse.class, "search_trab")
                .registerSubtype(OffersResponse.class, "search_offers")
                .registerSubtype(MixResponse.class, "search_mix")
                .registerSubtype(RacesResponse.class, "get_races")
                .registerSubtype(MessagesResponse.class, "get_notifications")
                .registerSubtype(ApiResponseWithId.class, "change_pwd")
                .registerSubtype(CandidatesResponse.class, "get_offer_candidates")
                .registerSubtype(AspirantsResponse.class, "get_offer_aspirants")
				.registerSubtype(JoinResponse.class, "join_to_offer")
		        .registerSubtype(SendMessageResponse.class, "notify_to")
                .registerSubtype(OfferLikeResponse.class, "like_offer")
                .registerSubtype(OffersInfoResponse.class, "get_offers_info")
                .registerSubtype(BusinessResponse.class, "get_works")
                .registerSubtype(EvaluateResponse.class, "eval")
                .registerSubtype(FinishWorkResponse.class, "finish_work")
                .registerSubtype(UserStatsResponse.class, "user_stats")
                .registerSubtype(ContactsResponse.class, "get_contacts")
                .registerSubtype(AddContactsResponse.class, "add_contacts")
                .registerSubtype(BlacklistResponse.class, "add_blacklist")
                .registerSubtype(UVisibilityResponse.class, "get_user_visibility");

		/*
		 * Registrar deserializadores de las clases de datos que no cumplen la
		 * norma. Es decir que el json de deserializacion no se parece al json
		 * de la entidad del sistema, por eso se ponen los deserializadores a
		 * mano.
		 */

		builder.registerTypeAdapter(SignInResponse.class, new SignInDeserializer());
		// Like SignInResponse above, these response types and nested Data types are parsed by
		// their own deserializers, which build the objects themselves instead of relying on
		// @Expose fields.
		builder.registerTypeAdapter(SignInResponse.Data .class, new SignInDataDeserializer());
		builder.registerTypeAdapter(OffersResponse.Data.class, new OffersDataDeserializer());
		builder.registerTypeAdapter(MixResponse.class, new MixDeserializer());
		builder.registerTypeAdapter(MixResponse.Data.class, new MixDataDeserializer());
        builder.registerTypeAdapter(EmployeesResponse.class, new EmployeesDeserializer());
        builder.registerTypeAdapter(CandidatesResponse.class, new CandidatesDeserializer());
        builder.registerTypeAdapter(AspirantsResponse.class, new AspirantsDeserializer());
		builder.registerTypeAdapter(ResponseList.class, new ResponseListDeserializer());
		builder.registerTypeAdapter(SyncResponse.Data.class, new SyncDataDeserializer());
		builder.registerTypeAdapter(MessagesResponse.class, new MessagesDeserializer());
        builder.registerTypeAdapter(OffersInfoResponse.class, new OffersInfoDeserializer());
        builder.registerTypeAdapter(BusinessResponse.class, new BusinessDeserializer());
        builder.registerTypeAdapter(UserStatsResponse.class, new UserStatsDeserializer());
        builder.registerTypeAdapter(RacesResponse.class, new RacesDeserializer());

        // Gson resolves a subtype chosen by "func" through the adapters registered before this
        // factory, so types such as MixResponse still reach their custom deserializer; moving this
        // registration ahead of them would cut them out.
        builder.registerTypeAdapterFactory(typeFactory);

		builder.registerTypeAdapterFactory(new InterceptorFactory());


		/*
		 * Registro de deserializadores y serializadores de cada clase
		 */
		for (Class clazz : classes) {
			// The deserializer and the serializer are separate registrations for the same class,
			// and Gson uses each one for its own direction.
			builder.registerTypeAdapter(clazz, deserializer);
			builder.registerTypeAdapter(clazz, serializer);
        }

		// Offer, Message and MyContact get dedicated deserializers instead of the shared one.
		// Offer and MyContact still write through Serializer, and no serializer is set here for
		// Message.
		builder.registerTypeAdapter(Offer.class, new OfferDeserializer());
		builder.registerTypeAdapter(Offer.class, serializer);
		builder.registerTypeAdapter(Message.class, new MessageDeserializer());
		builder.registerTypeAdapter(MyContact.class, new ContactDeserializer());
		builder.registerTypeAdapter(MyContact.class, serializer);

		/*
		 * Registrar deserializadores-serializadores por defecto para todos los
		 * tipos activos y fechas
		 */

		builder.registerTypeAdapter(Entity.class, new ActiveDeserializer());
		// Registered for the exact Entity type, so these apply only to values declared as Entity;
		// subclasses use the adapters above or plain reflection.
		builder.registerTypeAdapter(Entity.class, new ActiveSerializer());
		// Dates are read and written by these adapters instead of Gson's default date handling.
		builder.registerTypeAdapter(Date.class, new DateTimeDeserializer());
		builder.registerTypeAdapter(Date.class, new DateTimeSerializer());
		// ContactString and the nested state and attribute types of User, ToInviteEntity and
		// Business each get an adapter for their JSON form.
		builder.registerTypeAdapter(ContactString.class, new Contact());
		builder.registerTypeAdapter(User.SkinColor.class, new SkinColor());
		builder.registerTypeAdapter(User.EyesColor.class, new EyesColor());
		builder.registerTypeAdapter(User.Physique.class, new Physique());
		builder.registerTypeAdapter(User.MaritalStatus.class, new MaritalStatus());
		builder.registerTypeAdapter(ToInviteEntity.State.class, new InvitationState());

		builder.registerTypeAdapter(Business.State.class, new BusinessState());

        // Nothing from this build is kept, so the next call repeats it.
        return builder.create();

    }

	public static Gson create(Class activeClazz)
    {

		// A Gson already built for this class is returned unchanged, so the setup below runs once
		// per class.
		Gson gson = gsonMap.get(activeClazz);
		if (gson != null)
			return gson;

		GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();

		new TypeToken<ApiResponseWithId>() {};

		// Same "func" mapping as in create(). The two lists are written out separately, so a new
		// response type has to be added to both.
		RuntimeTypeAdapterFactory<ApiResponseWithId> typeFactory = RuntimeTypeAdapterFactory.of(ApiResponseWithId.class, "func")
				.registerSubtype(SyncResponse.class, "user")
				.registerSubtype(EmployeesResponse.class, "search_trab")
				.registerSubtype(OffersResponse.class, "search_offers")
				.registerSubtype(MixResponse.class, "search_mix")
				.registerSubtype(RacesResponse.class, "get_races")
				.registerSubtype(MessagesResponse.class, "get_notifications")
				.registerSubtype(ApiResponseWithId.class, "change_pwd")
				.registerSubtype(CandidatesResponse.class, "get_offer_candidates")
				.registerSubtype(AspirantsResponse.class, "get_offer_aspirants")
				.registerSubtype(JoinResponse.class, "join_to_offer")
				.registerSubtype(SendMessageResponse.class, "notify_to")
				.registerSubtype(OfferLikeResponse.class, "like_offer")
				.registerSubtype(OffersInfoResponse.class, "get_offers_info")
				.registerSubtype(BusinessResponse.class, "get_works")
				.registerSubtype(EvaluateResponse.class, "eval")
				.registerSubtype(FinishWorkResponse.class, "finish_work")
				.registerSubtype(UserStatsResponse.class, "user_stats")
				.registerSubtype(ContactsResponse.class, "get_contacts")
				.registerSubtype(AddContactsResponse.class, "add_contacts")
				.registerSubtype(BlacklistResponse.class, "add_blacklist")
                .registerSubtype(UVisibilityResponse.class, "get_user_visibility");

		/*
		 * Registrar deserializadores de las clases de datos que no cumplen la
		 * norma. Es decir que el json de deserializacion no se parece al json
		 * de la entidad del sistema, por eso se ponen los deserializadores a
		 * mano.
		 */

		builder.registerTypeAdapter(SignInResponse.class, new SignInDeserializer());
		// Same hand-written response deserializers as create(); none of them depend on
		// activeClazz.
		builder.registerTypeAdapter(SignInResponse.Data.class, new SignInDataDeserializer());
		builder.registerTypeAdapter(OffersResponse.Data.class, new OffersDataDeserializer());
		builder.registerTypeAdapter(MixResponse.class, new MixDeserializer());
		builder.registerTypeAdapter(MixResponse.Data.class, new MixDataDeserializer());
		builder.registerTypeAdapter(EmployeesResponse.class, new EmployeesDeserializer());
		builder.registerTypeAdapter(CandidatesResponse.class, new CandidatesDeserializer());
		builder.registerTypeAdapter(AspirantsResponse.class, new AspirantsDeserializer());
		builder.registerTypeAdapter(ResponseList.class, new ResponseListDeserializer());
		builder.registerTypeAdapter(SyncResponse.Data.class, new SyncDataDeserializer());
		builder.registerTypeAdapter(MessagesResponse.class, new MessagesDeserializer());
		builder.registerTypeAdapter(OffersInfoResponse.class, new OffersInfoDeserializer());
		builder.registerTypeAdapter(BusinessResponse.class, new BusinessDeserializer());
		builder.registerTypeAdapter(UserStatsResponse.class, new UserStatsDeserializer());
		builder.registerTypeAdapter(RacesResponse.class, new RacesDeserializer());

		// Registered after the response adapters, as in create(), so subtypes chosen by "func"
		// still reach them.
		builder.registerTypeAdapterFactory(typeFactory);

		builder.registerTypeAdapterFactory(new InterceptorFactory());
		/*
		 * Registro de deserializadores y serializadores de cada clase
		 */
		for (Class clazz : classes) {
			// Only activeClazz is skipped. Without this check Deserializer would get this Gson,
			// call fromJson for the same class and land in itself again endlessly, and Serializer
			// would do the same when writing.
			if (!clazz.equals(activeClazz)) {
				builder.registerTypeAdapter(clazz, deserializer);
				builder.registerTypeAdapter(clazz, serializer);
            }
        }

		// The fixed special cases follow the same rule: each is left out only when it is the class
		// this Gson is built for.
		if (!Offer.class.equals(activeClazz)) {
			builder.registerTypeAdapter(Offer.class, new OfferDeserializer());
			builder.registerTypeAdapter(Offer.class, serializer);
        }
		if (!Message.class.equals(activeClazz)) {
			builder.registerTypeAdapter(Message.class, new MessageDeserializer());
        }
		if (!MyContact.class.equals(activeClazz)) {
			builder.registerTypeAdapter(MyContact.class, new ContactDeserializer());
			builder.registerTypeAdapter(MyContact.class, serializer);
		}

		/*
		 * Registrar deserializadores-serializadores por defecto para todos los
		 * tipos activos y fechas
		 */

		builder.registerTypeAdapter(Entity.class, new ActiveDeserializer());
		// Kept even for activeClazz, since they match only the exact Entity type and not its
		// subclasses.
		builder.registerTypeAdapter(Entity.class, new ActiveSerializer());
		builder.registerTypeAdapter(Date.class, new DateTimeDeserializer());
		builder.registerTypeAdapter(Date.class, new DateTimeSerializer());
		builder.registerTypeAdapter(ContactString.class, new Contact());
		builder.registerTypeAdapter(User.SkinColor.class, new SkinColor());
		builder.registerTypeAdapter(User.EyesColor.class, new EyesColor());
		builder.registerTypeAdapter(User.Physique.class, new Physique());
		builder.registerTypeAdapter(User.MaritalStatus.class, new MaritalStatus());
		builder.registerTypeAdapter(ToInviteEntity.State.class, new InvitationState());

		builder.registerTypeAdapter(Business.State.class, new BusinessState());

		gson = builder.create();

		// Stored before returning, so the next call for this class hits the cache.
		gsonMap.put(activeClazz, gson);

		return gson;

	}

}
