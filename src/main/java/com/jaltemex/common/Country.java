/*
 * Holds one country entry as four strings (an id, a name, a code and a server count), set either
 * together through the four-argument constructor or one at a time through setters.
 */
package com.jaltemex.common;

public class Country {
    String name_country;
    String code_country;
    String id;
    String server_count;
    private static Country sInstance;

    public Country(){

    }

    /**
     * Arguments come in the order id, name, code, servers, which differs from the field order, so
     * callers must pass the id first.
     */
    public Country(String id,String name,String code,String servers){
        this.name_country=name;
        this.code_country=code;
        this.id=id;
        this.server_count=servers;

    }
    public String getServer_count() {
        return server_count;
    }

    public void setServer_count(String server_count) {
        this.server_count = server_count;
    }

    public String get_id(){
        return id;
    }
    public void set_id(String id){
        this.id=id;
    }

    public String getName_country(){
        // The name and code getters also print the value to standard output on each call.
        System.out.println(" Country name are  "+name_country);
        return name_country;
    }

    public void setName_country(String name_country){
        this.name_country=name_country;
    }

    public String getCode_country(){
        System.out.println(" Country name are code are  "+code_country);
        return code_country;
    }

    public void setCode_country(String code_country){
        this.code_country=code_country;
    }
}
