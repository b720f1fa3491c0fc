/*
 * Turns a music provider's raw JSON responses into one shared page format: playlists become items
 * with id, name, cover and source, and tracks become objects with provider, id, title, artists,
 * album, duration, cover, uri and an optional ISRC. All network access goes through the injected
 * Api, so list and tracks only validate input, build request paths and queries, and reshape the
 * results. VK pages by numeric offset, while Yandex returns whole playlists and is paged here only
 * for the likes list. Bad provider data ends in a ProviderImportException, and unplayable tracks
 * are counted in "skipped" instead.
 */
package dev.fenlanex.sleepy;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderImporter {
    /**
     * Callers supply the transport; path and query arrive already built, and the query is either
     * empty or an &-joined string.
     */
    interface Api { JSONObject request(String provider, String path, String query) throws ProviderImportException; }
    private final Api api;
    ProviderImporter(Api api) { this.api = api; }

    /**
     * Only "vk" and "yandex" are accepted; any other provider gets the PROVIDER error rather than
     * an empty capability set.
     */
    static JSONObject capabilities(String provider) throws Exception {
        if (!provider.equals("vk") && !provider.equals("yandex")) throw new ProviderImportException(ProviderImportException.PROVIDER);
        return new JSONObject().put("version", 1).put("listPlaylists", true).put("getPlaylistTracks", true).put("retryAfter", true);
    }
    /**
     * A missing or JSON-null offset means the first page; for example "120" gives 120, while 120
     * as a number, "0120" or "-1" give INVALID.
     */
    static int offset(Object value) throws ProviderImportException {
        if (value == null || value == JSONObject.NULL) return 0;
        // Accept only canonical ASCII non-negative integers, leaving headroom below Integer.MAX_VALUE.
        // Locale-sensitive/localized numerals are rejected, not normalized.
        if (!(value instanceof String) || !((String) value).matches("0|[1-9]\\d{0,9}")) throw new ProviderImportException(ProviderImportException.INVALID);
        // The string is parsed as a long, because ten digits can exceed int; anything above
        // Integer.MAX_VALUE - 1000 (2147482647) is rejected, leaving room to add a page size
        // without overflow.
        try { long v = Long.parseLong((String) value); if (v > Integer.MAX_VALUE - 1000L) throw new NumberFormatException(); return (int) v; }
        catch (NumberFormatException e) { throw new ProviderImportException(ProviderImportException.INVALID); }
    }
    /**
     * Every failure other than a ProviderImportException, such as a JSON error, a null provider or
     * a Api runtime error, becomes INVALID, so callers only see the exception's own codes.
     */
    JSONObject list(String provider, Object rawOffset) throws ProviderImportException {
        try { int offset = offset(rawOffset);
            if (provider.equals("vk")) {
                // The VK user id comes from users.get and must be a positive number of up to 15
                // digits before it is placed into the playlist query.
                JSONArray u = api.request(provider, "users.get", "").optJSONArray("response"); JSONObject user = u == null ? null : u.optJSONObject(0); String uid = user == null ? "" : user.optString("id"); if (!uid.matches("[1-9]\\d{0,14}")) throw new ProviderImportException(ProviderImportException.INVALID);
                JSONObject env = api.request(provider, "audio.getPlaylists", "owner_id=" + uid + "&count=50&offset=" + offset); JSONObject result = vkPage(env.optJSONObject("response"), offset, false);
                // The synthetic "liked" playlist is put in front only on the first page, so later
                // pages of the same listing never repeat it.
                if (offset == 0) { JSONArray items=new JSONArray(); items.put(new JSONObject().put("id","liked").put("name","Понравилось · VK Музыка").put("cover",JSONObject.NULL).put("source","vk")); JSONArray old=result.getJSONArray("items"); for(int i=0;i<old.length();i++) items.put(old.get(i)); result.put("items",items);} return result;
            }
            // Yandex returns all playlists in one response, so any non-zero offset is INVALID.
            if (!provider.equals("yandex")) throw new ProviderImportException(ProviderImportException.PROVIDER); if (offset != 0) throw new ProviderImportException(ProviderImportException.INVALID); JSONObject status = api.request(provider, "/account/status", ""); JSONObject res = status.optJSONObject("result"); String uid = res == null ? "" : res.optJSONObject("account") == null ? "" : res.optJSONObject("account").optString("uid"); if (!uid.matches("[1-9]\\d{0,19}")) throw new ProviderImportException(ProviderImportException.INVALID);
            JSONArray pls = api.request(provider, "/users/" + uid + "/playlists/list", "").optJSONArray("result");
            if (pls == null) throw new ProviderImportException(ProviderImportException.INVALID);
            JSONArray items=new JSONArray(); items.put(new JSONObject().put("id",uid+":likes").put("name","Понравилось · Яндекс Музыка").put("cover",JSONObject.NULL).put("source","yandex"));
            // Every playlist must have a numeric kind and belong to the account uid, which counts
            // as the owner when no owner is given; one bad entry fails the whole list, and ids
            // take the form "uid:kind".
            for(int i=0;i<pls.length();i++){JSONObject p=pls.optJSONObject(i);String kind=p==null?"":p.optString("kind");String owner=p==null||p.optJSONObject("owner")==null?uid:p.optJSONObject("owner").optString("uid",uid);if(!kind.matches("\\d{1,20}")||!owner.equals(uid))throw new ProviderImportException(ProviderImportException.INVALID);items.put(new JSONObject().put("id",uid+":"+kind).put("name",name(p.optString("title"))).put("cover",yandexCover(p)).put("source",provider));}
            return new JSONObject().put("items",items).put("nextPageToken",JSONObject.NULL);
        } catch(ProviderImportException e){throw e;} catch(Exception e){throw new ProviderImportException(ProviderImportException.INVALID);}
    }
    /**
     * The id must be one that list produced, because its shape chooses the request that is made.
     */
    JSONObject tracks(String provider, String id, Object rawOffset) throws ProviderImportException {
        // A VK album id "-5_7_ab" becomes
        // "owner_id=-5&album_id=7&access_key=ab&count=100&offset=0", while "liked" sends only the
        // count and offset.
        try { int offset=offset(rawOffset); if(provider.equals("vk")) { if(!id.equals("liked") && !id.matches("-?\\d{1,15}_\\d{1,15}(?:_[a-zA-Z0-9]+)?")) throw new ProviderImportException(ProviderImportException.INVALID); String[]p=id.split("_"); JSONObject env=api.request(provider,"audio.get",(id.equals("liked")?"":"owner_id="+p[0]+"&album_id="+p[1]+(p.length>2?"&access_key="+p[2]:"")+"&")+"count=100&offset="+offset); return vkPage(env.optJSONObject("response"),offset,true); }
            if(!provider.equals("yandex")) throw new ProviderImportException(ProviderImportException.PROVIDER);
            // Likes come back as a bare id list, so this code takes a window of up to 100 ids,
            // fetches them in one /tracks call and rebuilds them in like order through the id map,
            // and any missing track is INCOMPLETE. With 250 likes, offset 100 gives end 200 and
            // token "200", and offset 200 gives end 250 and token null.
            if(id.matches("[A-Za-z0-9_.@-]{1,100}:likes")){String uid=id.split(":")[0]; JSONObject r=api.request(provider,"/users/"+uid+"/likes/tracks","").optJSONObject("result"); JSONObject lib=r==null?null:r.optJSONObject("library"); JSONArray ids=lib==null?null:lib.optJSONArray("tracks"); if(ids==null)throw new ProviderImportException(ProviderImportException.INVALID); StringBuilder q=new StringBuilder(); int end=Math.min(ids.length(),offset+100); for(int i=offset;i<end;i++){String tid=ids.getJSONObject(i).optString("id"); if(!tid.matches("\\d{1,30}"))throw new ProviderImportException(ProviderImportException.INVALID); if(q.length()>0)q.append(','); q.append(tid);} JSONArray tr=q.length()==0?new JSONArray():api.request(provider,"/tracks","track-ids="+URLEncoder.encode(q.toString(),"UTF-8")).optJSONArray("result"); if(tr==null)throw new ProviderImportException(ProviderImportException.INCOMPLETE); Map<String,JSONObject>m=new HashMap<>(); for(int i=0;i<tr.length();i++){JSONObject t=tr.optJSONObject(i); if(t!=null)m.put(t.optString("id"),t);} JSONArray out=new JSONArray(); for(int i=offset;i<end;i++){JSONObject t=m.get(ids.getJSONObject(i).optString("id")); if(t==null)throw new ProviderImportException(ProviderImportException.INCOMPLETE);out.put(new JSONObject().put("track",t));} JSONObject value=yandexTracks(new JSONObject().put("tracks",out).put("title","Понравилось · Яндекс Музыка")); value.put("nextPageToken", end<ids.length()?String.valueOf(end):JSONObject.NULL); return value; }
            // A normal Yandex playlist is fetched in one call, so it accepts only offset 0.
            if(offset!=0 || !id.matches("[A-Za-z0-9_.@-]{1,100}:\\d{1,20}"))throw new ProviderImportException(ProviderImportException.INVALID); String[]pp=id.split(":"); return yandexTracks(api.request(provider,"/users/"+pp[0]+"/playlists/"+pp[1],"").optJSONObject("result"));
        }catch(ProviderImportException e){throw e;}catch(Exception e){throw new ProviderImportException(ProviderImportException.INVALID);}
    }
    /**
     * The item count must be a whole number from 0 to Integer.MAX_VALUE, and an empty page before
     * the count is reached is INVALID, which stops a paging loop that never advances. With offset
     * 50, 50 items and count 120, the total is 100, so the token is "100". Only track pages report
     * skipped.
     */
    static JSONObject vkPage(JSONObject r,int offset,boolean tracks) throws Exception { JSONArray arr=r==null?null:r.optJSONArray("items"); if(arr==null || !(r.opt("count") instanceof Number)) throw new ProviderImportException(ProviderImportException.INVALID); double raw=r.getDouble("count"); long total=(long)offset+arr.length(); if(!Double.isFinite(raw) || raw<0 || raw!=Math.floor(raw) || raw>Integer.MAX_VALUE || total>Integer.MAX_VALUE || (arr.length()==0 && offset<raw)) throw new ProviderImportException(ProviderImportException.INVALID); JSONArray out=new JSONArray(); int skipped=0; for(int i=0;i<arr.length();i++){JSONObject o=arr.optJSONObject(i); JSONObject t=o==null?null:tracks?vkTrack(o):o.optString("owner_id").matches("-?\\d{1,15}")&&o.optString("id").matches("\\d{1,15}")?new JSONObject().put("id",o.optString("owner_id")+"_"+o.optString("id")).put("name",name(o.optString("title"))).put("source","vk").put("cover",o.optJSONObject("photo")==null?JSONObject.NULL:cover(o.optJSONObject("photo").optString("photo_300",o.optJSONObject("photo").optString("photo_270")))):null; if(t==null)skipped++; else out.put(t);} JSONObject page=new JSONObject().put("items",out).put("nextPageToken",total<raw?Long.toString(total):JSONObject.NULL); if(tracks)page.put("skipped",skipped); return page;}
    /**
     * A trackCount above the array length is INCOMPLETE. An entry may wrap its track or be the
     * track itself if it has a title, and strings, numbers or id-only stubs are INCOMPLETE.
     * Unavailable or deleted tracks are skipped, but a usable track without a numeric id, a title
     * or an artist fails the whole page.
     */
    static JSONObject yandexTracks(JSONObject r) throws Exception { JSONArray arr=r==null?null:r.optJSONArray("tracks"); if(arr==null)throw new ProviderImportException(ProviderImportException.INVALID); if(r.has("trackCount") && r.optLong("trackCount")>arr.length())throw new ProviderImportException(ProviderImportException.INCOMPLETE); JSONArray out=new JSONArray(); int skipped=0; for(int i=0;i<arr.length();i++){Object entry=arr.opt(i); JSONObject w=entry instanceof JSONObject?(JSONObject)entry:null; JSONObject t=w==null?null:w.optJSONObject("track"); if(t==null&&w!=null&&w.has("title"))t=w; if(t==null){if(entry instanceof String||entry instanceof Number||(w!=null&&w.has("id")))throw new ProviderImportException(ProviderImportException.INCOMPLETE); skipped++;} else if(t.optBoolean("available",true)==false||t.optBoolean("isDeleted",false))skipped++; else{String id=t.optString("id"),title=t.optString("title").trim(); JSONArray ar=artists(t.optJSONArray("artists"),null); if(!id.matches("\\d{1,20}")||title.isEmpty()||ar.length()==0)throw new ProviderImportException(ProviderImportException.INCOMPLETE); JSONArray al=t.optJSONArray("albums"); JSONObject album=al==null?null:al.optJSONObject(0); JSONObject track=dto("yandex",id,title,ar,album==null?null:album.optString("title"),duration(t.opt("durationMs"),1),coverYandex(t.optString("coverUri"))); isrc(track,t.optString("isrc")); out.put(track);} } JSONObject result=new JSONObject().put("items",out).put("nextPageToken",JSONObject.NULL).put("skipped",skipped); String playlistName=r.optString("title","").trim(); if(!playlistName.isEmpty())result.put("playlistName",playlistName); return result; }
    /**
     * Returning null here makes vkPage count the track as skipped rather than fail the page.
     */
    private static JSONObject vkTrack(JSONObject t)throws Exception{if(t.optBoolean("is_unavailable")||t.optBoolean("is_deleted")||t.optBoolean("is_restricted")||!t.optBoolean("available",true))return null;String owner=t.optString("owner_id"),id=t.optString("id"),title=t.optString("title").trim();JSONArray ar=artists(t.optJSONArray("main_artists"),t.optString("artist"));if(!owner.matches("-?\\d{1,15}")||!id.matches("\\d{1,15}")||title.isEmpty()||ar.length()==0)return null;JSONObject album=t.optJSONObject("album"),thumb=album==null?null:album.optJSONObject("thumb");JSONObject track=dto("vk",owner+"_"+id,title,ar,album==null?null:album.optString("title"),duration(t.opt("duration"),1000),thumb==null?JSONObject.NULL:cover(thumb.optString("photo_300",thumb.optString("photo_270"))));isrc(track,t.optString("isrc"));return track;}
    /**
     * The uri joins provider and id, for example "vk:track:-5_7", and an empty album title becomes
     * JSON null.
     */
    private static JSONObject dto(String p,String id,String title,JSONArray ar,String alb,Object dur,Object cover)throws Exception{return new JSONObject().put("provider",p).put("id",id).put("title",title).put("artists",ar).put("album",alb==null||alb.isEmpty()?JSONObject.NULL:alb).put("durationMs",dur).put("cover",cover).put("uri",p+":track:"+id);}
    /**
     * Names are trimmed and deduplicated in order, and the comma-split legacy string is used only
     * when the structured list gives none; for example "A, B, A" gives ["A","B"].
     */
    private static JSONArray artists(JSONArray source,String legacy){LinkedHashSet<String>s=new LinkedHashSet<>();if(source!=null)for(int i=0;i<source.length();i++){JSONObject a=source.optJSONObject(i);String n=a==null?"":a.optString("name").trim();if(!n.isEmpty())s.add(n);} if(s.isEmpty()&&legacy!=null)for(String n:legacy.split(",")) if(!n.trim().isEmpty()) s.add(n.trim()); return new JSONArray(s);}
    /**
     * VK passes 1000 so that its duration value reaches the durationMs field scaled by 1000, for
     * example 215 gives 215000. Values that are not finite, are negative or exceed 2^53-1 become
     * null.
     */
    private static Object duration(Object v,int multiplier){if(!(v instanceof Number))return JSONObject.NULL;double x=((Number)v).doubleValue()*multiplier;return Double.isFinite(x)&&x>=0&&x<=9_007_199_254_740_991.0?Math.round(x):JSONObject.NULL;}
    /**
     * The ISRC is uppercased and kept only if it matches two letters, three letters or digits and
     * seven digits; otherwise the field is left out.
     */
    private static void isrc(JSONObject track,String value)throws Exception{String v=value.toUpperCase(Locale.ROOT);if(v.matches("[A-Z]{2}[A-Z0-9]{3}\\d{7}"))track.put("isrc",v);}
    /**
     * Blank titles get a fixed placeholder name instead of an empty string.
     */
    private static String name(String s){return s.trim().isEmpty()?"Без названия":s.trim();}
    /**
     * Only absolute https URLs with a host and no user info, query or fragment are kept, and any
     * other value, or one that fails to parse, becomes null.
     */
    private static Object cover(String raw){try{URI u=new URI(raw);return "https".equals(u.getScheme())&&u.getHost()!=null&&u.getUserInfo()==null&&u.getRawQuery()==null&&u.getFragment()==null?u.toString():JSONObject.NULL;}catch(Exception e){return JSONObject.NULL;}}
    private static Object coverYandex(String raw){return cover(raw.startsWith("https://")?raw.replace("%%","400x400"):"https://"+raw.replace("%%","400x400"));}
    /**
     * A playlist without a cover object gets a null cover.
     */
    private static Object yandexCover(JSONObject p){JSONObject c=p.optJSONObject("cover");return c==null?JSONObject.NULL:coverYandex(c.optString("uri"));}
}
