/*
 * Serializes a User into the type, id, properties and relationships layout with type "user",
 * listing permissions as generated relationship entries. serialize casts and delegates to
 * serializeUser. That method writes the names, display flags, profile and discount limits, sets
 * email and profile_id to null, and builds one permission object per list entry, each with a name
 * and a has flag.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.config.model.Permission;
import core.config.model.User;

import java.lang.reflect.Type;

public class UserSerializer implements JsonSerializer {
    public JsonElement serializeUser(User user, Type type, JsonSerializationContext jsc){
        JsonObject conteudoRoot              = new JsonObject();
        JsonObject conteudoUser              = new JsonObject();

        JsonObject conteudoLinks    = new JsonObject();

        conteudoUser.addProperty("name",                                           user.getName());
        conteudoUser.addProperty("username",                                       user.getUsername());
        conteudoUser.addProperty("show_in_open_pos",                               user.isShowInOpenPosOrDefault());
        conteudoUser.addProperty("show_in_pos",                                    user.isShowInPos());
        conteudoUser.addProperty("profile",                                        user.getProfile());
        conteudoUser.addProperty("max_discount",                                   user.getMaxDiscount());
        conteudoUser.addProperty("max_discount_product",                           user.getMaxDiscountProduct());

        // email and profile_id are always emitted as JSON null whatever the user holds, so the
        // keys stay present.
        conteudoUser.add("email",null);
        conteudoUser.add("profile_id",null);
        conteudoUser.addProperty("deleted_at",user.getDeletedAt());

        // getPermissions() must be non-null. An empty list omits the permissions relationship and,
        // with it, the whole relationships key.
        if(!user.getPermissions().isEmpty()){
            JsonObject permissionsData  = new JsonObject();
            JsonArray array             = new JsonArray();
            for(int val =0; val<user.getPermissions().size(); val++){
                Permission permission = user.getPermissions().get(val);
                JsonObject permissionIte  = new JsonObject();
                JsonObject contItePer  = new JsonObject();

                contItePer.addProperty("name",   permission.getName());
                contItePer.addProperty("has",    permission.isHas());

                // Permission ids are list positions, not stored ids. The first permission gets id
                // 1 and the third gets id 3, so ids shift if the list order changes.
                permissionIte.addProperty("id",Integer.valueOf(val+1));
                permissionIte.addProperty("type","permission");
                permissionIte.add("properties", contItePer);
                array.add(permissionIte);
            }
            permissionsData.add("data", array);
            conteudoLinks.add("permissions", permissionsData);
        }

        conteudoRoot.addProperty("type", "user");
        // Unlike the other serializers here, the root id comes from getUserId, and no unique_id is
        // written into properties.
        conteudoRoot.addProperty("id", user.getUserId());
        conteudoRoot.add("properties", conteudoUser);

        if(conteudoLinks.size()>0){
            conteudoRoot.add("relationships", conteudoLinks);
        }

        return conteudoRoot;
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext jsc) {
        // Any src that is not a User throws ClassCastException.
        User user = (User) src;
        return serializeUser(user, typeOfSrc, jsc);
    }
}
