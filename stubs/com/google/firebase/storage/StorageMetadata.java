package com.google.firebase.storage;

/** Part of the Firebase Storage stand-in (see FirebaseStorage): an object's content type. */
public class StorageMetadata {

    private String contentType;

    public String getContentType() {
        return contentType;
    }

    public static class Builder {

        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
