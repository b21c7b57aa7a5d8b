/*
 * Holds one file split into named byte shards plus where it goes; each shard's upload flag starts
 * false.
 */
package com.norvabex.data;

import java.util.List;

public class ShardData {
        public String filename;
        public String destdir;
        public String fileextension;
        public List<Data> shardDataBytes;
        public Boolean base64encoded;

        public static class Data {
            public String shardname;
            public byte[] databytes;
            public Boolean isuploaded = false;
        }
}
