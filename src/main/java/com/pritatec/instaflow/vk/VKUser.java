/*
 * Immutable value that holds one VK member's profile fields. It is built once through the
 * package-private constructor and read back through plain getters.
 */
package com.pritatec.instaflow.vk;

/*
    Участник группы VK с полями, по которым его фильтрует FilterUsers
 */
class VKUser {
    private final int id;
    private final String name;
    private final boolean online;
    private final long lastSeen;
    private final int sex;
    private final int age;
    private final int relation;
    private final boolean hasPhoto;
    private final int country;
    private final int city;
    private final String interests;
    private final String instagram;

    /**
     * Arguments are stored in the given order, and only interests is normalized.
     */
    VKUser(int id, String name, boolean online, long lastSeen, int sex, int age, int relation, boolean hasPhoto,
           int country, int city, String interests, String instagram) {
        this.id = id;
        this.name = name;
        this.online = online;
        this.lastSeen = lastSeen;
        this.sex = sex;
        this.age = age;
        this.relation = relation;
        this.hasPhoto = hasPhoto;
        this.country = country;
        this.city = city;
        // A null interests becomes an empty string, so filters can match on the text without a
        // null check. Instagram is kept as given and may be null.
        this.interests = interests == null ? "" : interests;
        this.instagram = instagram;
    }

    int getId() { return id; }
    String getName() { return name; }
    boolean getOnline() { return online; }
    long getLastSeen() { return lastSeen; }
    int getSex() { return sex; }
    int getAge() { return age; }
    int getRelation() { return relation; }
    boolean getHasPhoto() { return hasPhoto; }
    int getCountry() { return country; }
    int getCity() { return city; }
    String getInterests() { return interests; }
    String getInstagram() { return instagram; }
}
