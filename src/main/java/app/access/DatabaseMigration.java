/*
 * Realm schema migration that upgrades a database one version at a time from whatever version it
 * holds. Each if block handles one step and increments oldVersion, so the next block runs in the
 * same call. Most steps check hasField or contains first and skip work already present. An integer
 * stored in default shared preferences is loaded into the static migrationChangeLevel and written
 * back when migration ends.
 */
package app.access;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvinia.smartaccess.Shared.CognitoConfig;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmFieldType;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class DatabaseMigration implements RealmMigration {

    String tag = this.getClass().getSimpleName();
    /**
     * Static, so every instance shares it. It is refreshed from preferences in the constructor and
     * again at the start of migrate.
     */
    public static int migrationChangeLevel;
    private SharedPreferences prefs;

    public DatabaseMigration() {
        prefs = PreferenceManager.getDefaultSharedPreferences(CognitoConfig.getInstance());
        migrationChangeLevel  = (prefs!=null) ? prefs.getInt("MIGRATION_CHANGE_LEVEL",
                0) : 0;
    }

    /**
     * Derives cardMode from cardType: "ntag" becomes "unsecure", and any other value, including
     * null, becomes "secure". Objects without a cardMode field are left alone.
     */
    private static void migrateCardMode(DynamicRealmObject obj) {
        if (obj.hasField("cardMode")) {
            String cardType = obj.getString("cardType");
            String cardMode = "ntag".equals(cardType) ? "unsecure" : "secure";
            obj.setString("cardMode", cardMode);
        }
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        Log.d(tag, " migrate Version: " + oldVersion + " " + newVersion);
        // DynamicRealm exposes an editable schema
        migrationChangeLevel = (prefs==null) ? 0 :prefs.getInt("MIGRATION_CHANGE_LEVEL",
                0);

        RealmSchema schema = realm.getSchema();
        // The blocks are sequential ifs, not else-ifs. A database at version 3 runs the 3→4 step,
        // then 4→5, and so on through the last block.
        if (oldVersion == 0) {
            // Migrate UserInfo from version 0 to 1
            RealmObjectSchema userInfoSchema = schema.get("UserInfo");
            if (!userInfoSchema.hasField("workEmail")) {
                userInfoSchema.addField("workEmail", String.class);
            }
            oldVersion++;
        }

        if (oldVersion == 1) {
            // Migrate User from version 1 to 2
            RealmObjectSchema userSchema = schema.get("User");
            if (!userSchema.hasField("forceUpdate")) {
                userSchema.addField("forceUpdate", boolean.class);
                RealmObjectSchema updateMessageSchema = schema.create("UpdateMessage");
                updateMessageSchema.addField("subject", String.class);
                updateMessageSchema.addField("content", String.class);
                updateMessageSchema.addField("buttonText", String.class);
                updateMessageSchema.addField("buttonLink", String.class);
                userSchema.addRealmObjectField("message", updateMessageSchema);
            }
            oldVersion++;
        }

        if (oldVersion == 2) {
            // Migrate from version 2 to 3
            if (!schema.contains("AccessMode")) {
                RealmObjectSchema accessModeSchema = schema.create("AccessMode");
                accessModeSchema.addField("id", int.class);
                accessModeSchema.addField("qr", boolean.class);
                accessModeSchema.addField("card", boolean.class);

                RealmObjectSchema imageDataSchema = schema.create("ImageData");
                imageDataSchema.addField("height", int.class);
                // Created here as a boolean; the 3→4 step turns it into an int.
                imageDataSchema.addField("width", boolean.class);
                imageDataSchema.addField("format", String.class);
                imageDataSchema.addField("quality", int.class);

                // VisitorSettings must already exist in the schema, because get returns it and
                // addField is called on it directly.
                RealmObjectSchema visitorSettingsSchema = schema.get("VisitorSettings");
                visitorSettingsSchema.addField("accessAssignmentEnabled", boolean.class);
                visitorSettingsSchema.addField("covidEnabled", boolean.class);
                visitorSettingsSchema.addField("photoIdEnabled", boolean.class);
                visitorSettingsSchema.addField("visitorPhotoEnabled", boolean.class);
                visitorSettingsSchema.addField("tAndCFormEnabled", boolean.class);
                visitorSettingsSchema.addField("tAndCFile", String.class);
                visitorSettingsSchema.addRealmObjectField("imageData", imageDataSchema);
                visitorSettingsSchema.addRealmObjectField("accessModes", accessModeSchema);
            }

            RealmObjectSchema unlockSettingsSchema = schema.get("UnlockSettings");
            if (!unlockSettingsSchema.hasField("cardMode")) {
                unlockSettingsSchema.addField("cardMode", String.class);
            }

            oldVersion++;
        }

        if (oldVersion == 3) {
            // Migrate from version 3 to 4
            if (schema.contains("AccessMode")) {
                RealmObjectSchema accessModeSchema = schema.get("AccessMode");
                // Guarded on id, which this step removes, so it runs only once. Each of card and
                // qr is copied into a temporary nullable Boolean field, the original is removed,
                // and the copy is renamed back.
                if (accessModeSchema.hasField("id")) {
                    accessModeSchema
                            .addField("new_key", Boolean.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setBoolean("new_key", obj.getBoolean("card"));
                                }
                            })
                            .removeField("card")
                            .renameField("new_key", "card")
                            .addField("new_key2", Boolean.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setBoolean("new_key2", obj.getBoolean("qr"));
                                }
                            })
                            .removeField("qr")
                            .renameField("new_key2", "qr")
                            .removeField("id");
                }
            }

            if (schema.contains("ImageData")) {
                RealmObjectSchema imageDataSchema = schema.get("ImageData");
                // Swaps the boolean width for an int. No values are copied, so every existing
                // width becomes 0.
                if (imageDataSchema.getFieldType("width").equals(RealmFieldType.BOOLEAN)) {
                    imageDataSchema.addField("new_key3", int.class)
                            .removeField("width")
                            .renameField("new_key3", "width");
                }

            }
            oldVersion++;
        }

        if (oldVersion == 4) {
            // Migrate from version 4 to 5
            RealmObjectSchema visitorSettingsSchema = schema.get("VisitorSettings");
            if (!visitorSettingsSchema.hasField("additionalInfoEnabled"))
                visitorSettingsSchema.addField("additionalInfoEnabled", boolean.class);

            // Rewrites cardMode on every UnlockSettings object from its cardType, overwriting any
            // stored value.
            schema.get("UnlockSettings")
                    .transform(obj -> migrateCardMode(obj));

            oldVersion++;
        }

        if (oldVersion == 5) {
            RealmObjectSchema accessPoint1 = schema.get("AccessPoint");
            if (!accessPoint1.hasField("isDefault")) {
                accessPoint1.addField("isDefault", boolean.class);
            }
            oldVersion++;
        }

        if (oldVersion == 6) {
            RealmObjectSchema notificationSchema = schema.get("Notification");
            if (!notificationSchema.hasField("notificationType")) {
                notificationSchema.addField("notificationType", String.class);
            }
            oldVersion++;
        }

        if (oldVersion == 7) {
            RealmObjectSchema notificationSchema = schema.get("Notification");
            if (!notificationSchema.hasField("popupDisplayed")) {
                notificationSchema.addField("popupDisplayed", boolean.class);
            }
            oldVersion++;
        }

        if (oldVersion == 8) {
            // Migrate from version 8 to 9
            RealmObjectSchema visitorSettingsSchema = schema.get("VisitorSettings");
            // additionalInfoEnabled may already exist from the 4→5 step, so it is checked again
            // here.
            if (!visitorSettingsSchema.hasField("additionalInfoEnabled"))
                visitorSettingsSchema.addField("additionalInfoEnabled", boolean.class);
            if(!visitorSettingsSchema.hasField("hostAdditionalInfo"))
                visitorSettingsSchema.addField("hostAdditionalInfo", boolean.class);
            if(!visitorSettingsSchema.hasField("visitorAdditionalInfo"))
                visitorSettingsSchema.addField("visitorAdditionalInfo", boolean.class);
            if(!visitorSettingsSchema.hasField("printVisitorDetailsEnabled"))
                visitorSettingsSchema.addField("printVisitorDetailsEnabled", boolean.class);
            oldVersion++;
        }

        if (oldVersion == 9) {
            // Migrate from version 9 to 10
            RealmObjectSchema organisationSchema = schema.get("Organisation");

            if (!organisationSchema.hasField("retrofit")) {
                organisationSchema.addField("retrofit", boolean.class);
            }
            if (!organisationSchema.hasField("cardType")) {
                organisationSchema.addField("cardType", String.class);
            }

            oldVersion++;
        }

        if (oldVersion == 10) {
            // Migrate from version 10 to 11

            // Add new AccessPointDoorState object
            if (!schema.contains("AccessPointDoorState")) {
                RealmObjectSchema createDoorState = schema.create("AccessPointDoorState");
                createDoorState.addField("id", int.class);
                // id becomes the primary key, so one door-state row can exist per id.
                createDoorState.addPrimaryKey("id");
                createDoorState.addField("doorState", String.class);
                createDoorState.addField("showDoorState", boolean.class);
                createDoorState.addField("doorStatesWarningText", String.class);
            }

            // Add doorStateEnabled field to Feature
            RealmObjectSchema doorState = schema.get("Feature");
            if (!doorState.hasField("doorStateEnabled")) {
                doorState.addField("doorStateEnabled", boolean.class);
            }

            RealmObjectSchema orgSchema = schema.get("Organisation");
            if (!orgSchema.hasField("lastUpdate")) {
                orgSchema.addField("lastUpdate", Date.class);
            }

            // Links Features to the Feature schema held in the doorState variable.
            RealmObjectSchema accessModule = schema.get("Features");
            if (!accessModule.hasField("accessModule")) {
                accessModule.addRealmObjectField("accessModule", doorState);
            }
            oldVersion++;
        }

        if (oldVersion == 11) {
            // Migrate from version 11 to 12
            // Remove UpdateMessage object & forceUpdate & message fields

            if (schema.contains("UpdateMessage")) {
                RealmObjectSchema updateMessageSchema = schema.get("User");
                updateMessageSchema.removeField("forceUpdate");
                updateMessageSchema.removeField("message");

                schema.remove("UpdateMessage");
            }
            oldVersion++;
        }

        if(oldVersion == 12) {
            // Migrate from version 12 to 13

            // Add POJO for the sites inside the site filter
            if(!schema.contains("Site")) {
                RealmObjectSchema createSite = schema.create("Site");
                createSite.addField("orgId", int.class);
                createSite.addField("id", int.class);
                createSite.addField("name", String.class);

                RealmObjectSchema createSiteFilterData = schema.create("SiteFilterData");
                // orgId is the primary key, giving one site filter per organisation with two lists
                // of Site.
                createSiteFilterData.addField("orgId", int.class, FieldAttribute.PRIMARY_KEY);
                createSiteFilterData.addField("homeSiteId", int.class);
                createSiteFilterData.addRealmListField("siteList", createSite);
                createSiteFilterData.addRealmListField("adminOfSiteList", createSite);

                schema.get("UserInfo")
                        .addField("homeSiteId", int.class);
            }

            RealmObjectSchema addSiteIdAP = schema.get("AccessPoint");
            if(!addSiteIdAP.hasField("siteId")) {
                addSiteIdAP.addField("siteId", int.class);
            }

            if(!schema.contains("OrganisationSyncDate")) {
                RealmObjectSchema organisationSyncDate = schema.create("OrganisationSyncDate");
                organisationSyncDate.addField("orgId", int.class, FieldAttribute.PRIMARY_KEY);
                organisationSyncDate.addField("siteFilterLastSyncDate", String.class);
                organisationSyncDate.addField("doorStateLastSyncDate", String.class);
            }
        }

        // Stores the level read at the start of migrate back under the same key.
        if (prefs != null) {
            prefs.edit().putInt("MIGRATION_CHANGE_LEVEL", migrationChangeLevel).apply();
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        return object instanceof DatabaseMigration;
    }

    @Override
    public int hashCode() {
        return DatabaseMigration.class.hashCode();
    }
}
