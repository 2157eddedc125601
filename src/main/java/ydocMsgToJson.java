/*
 * Turns device messages into a JSON object with "device", "channels" and "data" members, from
 * either semicolon-separated text or a compact binary stream. The binary decoder reads items made
 * of one header byte plus a variable-length payload. Channel 0 items advance a running timestamp
 * that starts at 2017-01-01 00:00:00 UTC and open a new data record. Channels 1–15 add signed,
 * decimally scaled deltas to per-channel running totals, which are written into the current
 * record. convert picks the text or binary path from the first byte, and calls share only the
 * MAX_COMP_BYTES limit.
 */
import java.util.Calendar;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class ydocMsgToJson {
 
 // convert message to JSON
    // return null if no records are converted

  private static int MAX_COMP_BYTES = 9;
  
     /**
      * The string goes through getBytes with the platform charset and always takes the text path,
      * even if it starts with a control byte.
      */
     public static JSONObject convert(String msg){
        if (msg.length()==0) {
            return null;
        }
        return convertPlainMsg(msg.getBytes());
        
     }
     public static JSONObject convert(byte[] ba) {
        if (ba.length==0) {
            return null;
        }
        // A first byte with a nonzero upper nibble would name channel 1–15 before any timestamp,
        // so such input is treated as text instead. Binary input must therefore start with a
        // channel 0 item.
        if ((ba[0]&0xf0)!=0) {
            return convertPlainMsg(ba);
        }
        JSONObject wl;
        JSONArray chs;
        JSONArray rec;
        JSONObject r;
        JSONObject dv;
        int cm=0;
        // Running totals indexed by channel: slot 0 holds epoch seconds, and slots 1–15 hold the
        // accumulated channel values.
        double[] r_pv = new double[16];
        double base;
        int i,j;
        double  div;
        Calendar cal;
        boolean neg;
        boolean fixedStep;
        
        wl = new JSONObject();
        chs=new JSONArray();
        rec = new JSONArray();
        r=new JSONObject();
        
        dv=new JSONObject();
        
        wl.put("device",dv);
        wl.put("channels",chs);
        wl.put("data",rec);
        
        cal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // cal.set leaves the current milliseconds in place, and the division by 1000 below drops
        // them, so the start value is whole seconds.
        cal.set(2017,0,1,0,0,0);
        r_pv[0]=cal.getTimeInMillis()/1000L;
        
        cm=0;
        for (i=0;i<ba.length;) {
            // header byte: upper nibble is the channel (0 = timestamp), bit 3 the sign,
            // bits 0-2 the decimal scale or, for timestamps, the time unit and a fixed-step flag
            int chc;
            double v;
            // The mask undoes the sign extension of the byte shift. For example, 0x92 gives
            // channel 9, not a negative number.
            chc=(ba[i]>>4)&0x0f;
            v=0;
            base=1;
            if (chc==0) {
                div=1;
            } else {
                // The low three bits give 10^0 to 10^7. For example, header 0x12 means channel 1
                // with a divisor of 100.
                div=Math.pow(10,ba[i]&0x07);
            }
            neg=((ba[i]&8)==8);
            fixedStep=false;
            if (chc==0) {
                // The time unit multiplies the payload: 0 is days, 1 is hours, 2 is minutes and 3
                // is seconds.
                switch (ba[i] & 3) {
                    case 0 : base=86400;break;
                    case 1 : base=3600;break;
                    case 2 : base=60;break;
                    default :base=1;
                }
                // A fixed step advances exactly one unit and reads no payload bytes. For example,
                // header 0x04 adds one day.
                if ((ba[i]&4)==4) {
                    v=base;
                    fixedStep=true;
                } 
                
            } else {
                // Channel n sets bit n-1, so channel 15 sets bit 14. The bit is set even if no
                // record exists yet.
                cm|=1<<(chc-1);
            }
            
            i++;
            // Little-endian base-128 value: the low 7 bits of each byte are added, and a clear top
            // bit ends the value. For example, 0x96 0x01 gives 22 + 1*128 = 150, which header 0x12
            // turns into 1.5.
            for (j=1;(j<MAX_COMP_BYTES)&&(!fixedStep)&&(i<ba.length);j++) {
                v+=base*(ba[i]&0x7f);
                i++;
                
                if ((ba[i-1]&0x80)==0) {
                    break;
                }
              
                // For timestamps the base starts at the unit, so each further byte scales by the
                // unit times 128.
                base=base * 128;
            } 
            if (neg) {
                r_pv[chc]=r_pv[chc]-v/div;
            } else {
                r_pv[chc]=r_pv[chc]+v/div;
            }
            // Each timestamp starts a new record formatted as yyMMddHHmmss. For example, header
            // 0x00 followed by 0x05 moves from the start date by 5 days and gives "170106000000".
            if (chc==0) { 
                r=new JSONObject();
                rec.add(r);
                cal.setTimeInMillis((long)r_pv[0]*1000);
                r.put("$ts", String.format("%02d%02d%02d%02d%02d%02d",cal.get(Calendar.YEAR)-2000,cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND)));
            } else if (rec.size()>0) {
                // The record stores the running total, not the delta. Values read before the first
                // timestamp still change the total but are not written anywhere.
                String vs=""+r_pv[chc];
                r.put(String.format("P%02d",chc),vs);
            }
        }
        // Channel entries are listed in ascending channel order from the bit mask. The result is
        // null when no timestamp item was seen.
        if (rec.size()>0) {
            int mask=1;
            for (i=1;i<=15;i++) {
                if ((cm&mask)!=0) {
                    JSONObject ch=new JSONObject();
                    chs.add(ch);
                    String nm=String.format("P%02d",i);
                    ch.put("code",nm);
                    ch.put("name",nm);
                }
                mask=mask<<1;
            }
            // Because at least one timestamp was read, cal still holds the last record's time.
            // "fts" is therefore that record's epoch seconds as text.
            wl.put("fts",String.format("%d",cal.getTimeInMillis()/1000));
            return wl;
         } else {
            return null;
        }
         
     }
     
     /**
      * Layout is field0;timestamp;name;value;name;value…, where the first field is ignored. For
      * example, "X;170106120000;T;21.5" gives one record with $ts "170106120000" and T "21.5".
      */
     public static JSONObject convertPlainMsg(byte[] ba) {
        String w;
        String[] sa;
        int i;
        JSONObject wl;
        JSONArray chs;
        JSONArray rec;
        JSONObject r;
        JSONObject dv;
        w = new String(ba);
        sa=w.split(";");
        // At least a timestamp and one more field are needed. With exactly three fields, the
        // result has a timestamp but no channels.
        if (sa.length<=2) {
            return null;
        }
        wl = new JSONObject();
        chs=new JSONArray();
        rec = new JSONArray();
        r=new JSONObject();
        
        dv=new JSONObject();
        
        wl.put("device",dv);
        wl.put("channels",chs);
        wl.put("data",rec);
        dv.put("msgfmt","plain");
        
        rec.add(r);
        r.put("$ts",sa[1]);
        // Only complete name/value pairs are used, so a trailing odd name is skipped. A repeated
        // name adds a second channel entry, but its value overwrites the first in the record.
        for (i=2;i+1<sa.length;i=i+2) {
            JSONObject ch=new JSONObject();
            chs.add(ch);
            ch.put("code",sa[i]);
            ch.put("name",sa[i]);
            r.put(sa[i],sa[i+1]);
        }
        
        return wl;
     }
     /**
      * Uses the same binary decoding as convert but accepts any first byte and adds no "fts"
      * field.
      */
     public static JSONObject processJpgMsg(byte[] ba,String typ) {
        JSONObject wl;
        JSONArray chs;
        JSONArray rec;
        JSONObject r;
        JSONObject dv;
        int cm=0;
        double[] r_pv = new double[16];
        double base;
        int i,j;
        double  div;
        Calendar cal;
        boolean neg;
        boolean fixedStep;
        if (ba.length==0) {
            return null;
        }
        wl = new JSONObject();
        chs=new JSONArray();
        rec = new JSONArray();
        r=new JSONObject();
        
        dv=new JSONObject();
        
        wl.put("device",dv);
        wl.put("channels",chs);
        wl.put("data",rec);
        
        cal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(2017,0,1,0,0,0);
        r_pv[0]=cal.getTimeInMillis()/1000L;
        
        cm=0;
        for (i=0;i<ba.length;) {
            int chc;
            double v;
            chc=(ba[i]>>4)&0x0f;
            v=0;
            base=1;
            if (chc==0) {
                div=1;
            } else {
                div=Math.pow(10,ba[i]&0x07);
            }
            neg=((ba[i]&8)==8);
            fixedStep=false;
            if (chc==0) {
                switch (ba[i] & 3) {
                    case 0 : base=86400;break;
                    case 1 : base=3600;break;
                    case 2 : base=60;break;
                    default :base=1;
                }
                if ((ba[i]&4)==4) {
                    v=base;
                    fixedStep=true;
                } 
                
            } else {
                cm|=1<<(chc-1);
            }
            
            i++;
            for (j=1;(j<MAX_COMP_BYTES)&&(!fixedStep)&&(i<ba.length);j++) {
                v+=base*(ba[i]&0x7f);
                i++;
                
                if ((ba[i-1]&0x80)==0) {
                    break;
                }
              
                base=base * 128;
            } 
            if (neg) {
                r_pv[chc]=r_pv[chc]-v/div;
            } else {
                r_pv[chc]=r_pv[chc]+v/div;
            }
            if (chc==0) { 
                r=new JSONObject();
                rec.add(r);
                cal.setTimeInMillis((long)r_pv[0]*1000);
                r.put("$ts", String.format("%02d%02d%02d%02d%02d%02d",cal.get(Calendar.YEAR)-2000,cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND)));
            } else if (rec.size()>0) {
                String vs=""+r_pv[chc];
                r.put(String.format("P%02d",chc),vs);
            }
        }
        if (rec.size()>0) {
            int mask=1;
            for (i=1;i<=15;i++) {
                if ((cm&mask)!=0) {
                    JSONObject ch=new JSONObject();
                    chs.add(ch);
                    String nm=String.format("P%02d",i);
                    ch.put("code",nm);
                    ch.put("name",nm);
                }
                mask=mask<<1;
            }
            return wl;
         } else {
            return null;
        }
         
     }
     private static byte[] hexStringToByteArray(String s) {
            // Odd-length input drops its last character. For example, "a1b" yields the single byte
            // 0xA1.
            int len = s.length()/2*2;
            byte[] b = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
            }
        return b;
     }
}
