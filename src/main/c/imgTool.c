/*
 * Native part of com.ef.azjl.utils.imgTool: unpack and repack of Android boot/recovery images
 * ("ANDROID!" header) and simg2img for Android sparse images.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <sys/stat.h>
#include <unistd.h>

#define BOOT_MAGIC "ANDROID!"
#define KERNEL_OFFSET 0x00008000u

typedef struct {
    uint8_t magic[8];
    uint32_t kernel_size, kernel_addr;
    uint32_t ramdisk_size, ramdisk_addr;
    uint32_t second_size, second_addr;
    uint32_t tags_addr;
    uint32_t page_size;
    uint32_t dt_size;
    uint32_t unused;
    uint8_t name[16];
    uint8_t cmdline[512];
    uint32_t id[8];
    uint8_t extra_cmdline[1024];
} boot_img_hdr;

static int write_file(const char *dir, const char *name, const void *data, size_t len) {
    char path[4096];
    snprintf(path, sizeof(path), "%s/%s", dir, name);
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    int ok = fwrite(data, 1, len, f) == len;
    return fclose(f) == 0 && ok;
}

static int write_text(const char *dir, const char *name, const char *fmt, uint32_t value) {
    char text[32];
    int len = snprintf(text, sizeof(text), fmt, value);
    return write_file(dir, name, text, len);
}

/* Reads a whole file; a missing file gives NULL with *len 0. */
static uint8_t *read_file(const char *path, size_t *len) {
    *len = 0;
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    uint8_t *data = malloc(size > 0 ? size + 1 : 1);
    if (data && fread(data, 1, size, f) == (size_t) size) {
        data[size] = 0;
        *len = size;
    } else {
        free(data);
        data = NULL;
    }
    fclose(f);
    return data;
}

static uint32_t read_number(const char *path, int base, int *ok) {
    size_t len;
    char *text = (char *) read_file(path, &len);
    if (!text) {
        *ok = 0;
        return 0;
    }
    uint32_t value = strtoul(text, NULL, base);
    free(text);
    return value;
}

static uint64_t pages(uint64_t size, uint64_t page_size) {
    return (size + page_size - 1) / page_size;
}

static int unpack(const char *image, const char *out) {
    size_t len;
    uint8_t *data = read_file(image, &len);
    if (!data) return -1;
    boot_img_hdr h;
    int result = 0;
    if (len < sizeof(h) || memcmp(data, BOOT_MAGIC, 8) != 0) goto done;
    memcpy(&h, data, sizeof(h));
    uint32_t ps = h.page_size;
    if (ps < 2048 || ps > 16384 || (ps & (ps - 1)) != 0) goto done;
    uint64_t kernel = ps;
    uint64_t ramdisk = kernel + pages(h.kernel_size, ps) * ps;
    uint64_t second = ramdisk + pages(h.ramdisk_size, ps) * ps;
    uint64_t dt = second + pages(h.second_size, ps) * ps;
    if (dt + h.dt_size > len) goto done;
    uint32_t base = h.kernel_addr - KERNEL_OFFSET;
    char cmdline[sizeof(h.cmdline) + sizeof(h.extra_cmdline) + 1];
    snprintf(cmdline, sizeof(cmdline), "%.*s%.*s", (int) sizeof(h.cmdline), h.cmdline,
             (int) sizeof(h.extra_cmdline), h.extra_cmdline);
    result = write_file(out, "kernel", data + kernel, h.kernel_size)
             && write_file(out, "ramdisk.gz", data + ramdisk, h.ramdisk_size)
             && write_file(out, "second", data + second, h.second_size)
             && write_file(out, "dt", data + dt, h.dt_size)
             && write_file(out, "cmdline", cmdline, strlen(cmdline))
             && write_text(out, "base", "%08x", base)
             && write_text(out, "ramdisk_offset", "%08x", h.ramdisk_addr - base)
             && write_text(out, "second_offset", "%08x", h.second_addr - base)
             && write_text(out, "tags_offset", "%08x", h.tags_addr - base)
             && write_text(out, "pagesize", "%d", ps);
done:
    free(data);
    return result;
}

static int write_part(FILE *f, const uint8_t *data, uint32_t size, uint32_t page_size) {
    static const uint8_t zeros[16384];
    uint32_t pad = (uint32_t) (pages(size, page_size) * page_size - size);
    return fwrite(data, 1, size, f) == size && fwrite(zeros, 1, pad, f) == pad;
}

static int repack(const char **in, const char *out) {
    /* in: kernel, ramdisk, dt, second, base, cmdline, ramdisk_offset, second_offset,
     * tags_offset, pagesize */
    int ok = 1;
    uint32_t base = read_number(in[4], 16, &ok);
    uint32_t ramdisk_offset = read_number(in[6], 16, &ok);
    uint32_t second_offset = read_number(in[7], 16, &ok);
    uint32_t tags_offset = read_number(in[8], 16, &ok);
    uint32_t ps = read_number(in[9], 10, &ok);
    if (!ok || ps < 2048 || ps > 16384 || (ps & (ps - 1)) != 0) return 0;
    size_t kernel_len, ramdisk_len, dt_len, second_len, cmdline_len;
    uint8_t *kernel = read_file(in[0], &kernel_len);
    uint8_t *ramdisk = read_file(in[1], &ramdisk_len);
    uint8_t *dt = read_file(in[2], &dt_len);
    uint8_t *second = read_file(in[3], &second_len);
    char *cmdline = (char *) read_file(in[5], &cmdline_len);
    int result = 0;
    if (!kernel || !ramdisk) goto done;
    boot_img_hdr h;
    memset(&h, 0, sizeof(h));
    memcpy(h.magic, BOOT_MAGIC, 8);
    h.kernel_size = kernel_len;
    h.kernel_addr = base + KERNEL_OFFSET;
    h.ramdisk_size = ramdisk_len;
    h.ramdisk_addr = base + ramdisk_offset;
    h.second_size = second_len;
    h.second_addr = base + second_offset;
    h.tags_addr = base + tags_offset;
    h.page_size = ps;
    h.dt_size = dt_len;
    if (cmdline) {
        while (cmdline_len > 0 && (cmdline[cmdline_len - 1] == '\n' || cmdline[cmdline_len - 1] == '\r'))
            cmdline[--cmdline_len] = 0;
        if (cmdline_len >= sizeof(h.cmdline) + sizeof(h.extra_cmdline)) goto done;
        if (cmdline_len < sizeof(h.cmdline)) {
            memcpy(h.cmdline, cmdline, cmdline_len);
        } else {
            memcpy(h.cmdline, cmdline, sizeof(h.cmdline));
            memcpy(h.extra_cmdline, cmdline + sizeof(h.cmdline), cmdline_len - sizeof(h.cmdline));
        }
    }
    FILE *f = fopen(out, "wb");
    if (!f) goto done;
    result = write_part(f, (uint8_t *) &h, sizeof(h), ps)
             && write_part(f, kernel, kernel_len, ps)
             && write_part(f, ramdisk, ramdisk_len, ps)
             && write_part(f, second, second_len, ps)
             && write_part(f, dt, dt_len, ps);
    result = fclose(f) == 0 && result;
done:
    free(kernel);
    free(ramdisk);
    free(dt);
    free(second);
    free(cmdline);
    return result;
}

/* Creates the folders above path, as mkdir -p does for its parent. */
static void make_parents(const char *path) {
    char dir[4096];
    snprintf(dir, sizeof(dir), "%s", path);
    for (char *p = dir + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(dir, 0755);
            *p = '/';
        }
    }
}

#define SPARSE_MAGIC 0xed26ff3au
#define CHUNK_RAW 0xCAC1
#define CHUNK_FILL 0xCAC2
#define CHUNK_DONT_CARE 0xCAC3
#define CHUNK_CRC32 0xCAC4

static int simg2img(const char *sparse, const char *raw) {
    FILE *in = fopen(sparse, "rb");
    if (!in) return -1;
    uint8_t hdr[28];
    FILE *out = NULL;
    uint8_t *buffer = NULL;
    int result = 0;
    if (fread(hdr, 1, sizeof(hdr), in) != sizeof(hdr)) goto done;
    uint32_t magic, blk_sz, total_blks, total_chunks;
    uint16_t file_hdr_sz, chunk_hdr_sz;
    memcpy(&magic, hdr, 4);
    memcpy(&file_hdr_sz, hdr + 8, 2);
    memcpy(&chunk_hdr_sz, hdr + 10, 2);
    memcpy(&blk_sz, hdr + 12, 4);
    memcpy(&total_blks, hdr + 16, 4);
    memcpy(&total_chunks, hdr + 20, 4);
    if (magic != SPARSE_MAGIC || hdr[4] != 1 || blk_sz == 0 || blk_sz % 4 != 0
        || file_hdr_sz < 28 || chunk_hdr_sz < 12) goto done;
    fseek(in, file_hdr_sz, SEEK_SET);
    make_parents(raw);
    out = fopen(raw, "wb");
    buffer = malloc(blk_sz);
    if (!out || !buffer) goto done;
    uint64_t blocks = 0;
    for (uint32_t c = 0; c < total_chunks; c++) {
        uint8_t ch[12];
        uint16_t type;
        uint32_t chunk_sz, total_sz;
        if (fread(ch, 1, sizeof(ch), in) != sizeof(ch)) goto done;
        memcpy(&type, ch, 2);
        memcpy(&chunk_sz, ch + 4, 4);
        memcpy(&total_sz, ch + 8, 4);
        fseek(in, chunk_hdr_sz - 12, SEEK_CUR);
        uint32_t data_sz = total_sz - chunk_hdr_sz;
        if (type == CHUNK_RAW) {
            if (data_sz != (uint64_t) chunk_sz * blk_sz) goto done;
            for (uint32_t b = 0; b < chunk_sz; b++) {
                if (fread(buffer, 1, blk_sz, in) != blk_sz || fwrite(buffer, 1, blk_sz, out) != blk_sz)
                    goto done;
            }
        } else if (type == CHUNK_FILL) {
            uint32_t fill;
            if (data_sz != 4 || fread(&fill, 1, 4, in) != 4) goto done;
            for (uint32_t i = 0; i < blk_sz / 4; i++) memcpy(buffer + i * 4, &fill, 4);
            for (uint32_t b = 0; b < chunk_sz; b++) {
                if (fwrite(buffer, 1, blk_sz, out) != blk_sz) goto done;
            }
        } else if (type == CHUNK_DONT_CARE) {
            if (data_sz != 0) goto done;
            fseeko(out, (off_t) chunk_sz * blk_sz, SEEK_CUR);
        } else if (type == CHUNK_CRC32) {
            fseek(in, data_sz, SEEK_CUR);
            continue;
        } else {
            goto done;
        }
        blocks += chunk_sz;
    }
    if (blocks != total_blks) goto done;
    fflush(out);
    result = ftruncate(fileno(out), (off_t) blocks * blk_sz) == 0;
done:
    free(buffer);
    if (out && fclose(out) != 0) result = 0;
    fclose(in);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ef_azjl_utils_imgTool_unpack(JNIEnv *env, jobject obj, jstring image, jstring out) {
    const char *image_path = (*env)->GetStringUTFChars(env, image, NULL);
    const char *out_path = (*env)->GetStringUTFChars(env, out, NULL);
    int result = unpack(image_path, out_path);
    (*env)->ReleaseStringUTFChars(env, image, image_path);
    (*env)->ReleaseStringUTFChars(env, out, out_path);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ef_azjl_utils_imgTool_repack(JNIEnv *env, jobject obj,
        jstring kernel, jstring ramdisk, jstring dt, jstring second, jstring base, jstring cmdline,
        jstring ramdisk_offset, jstring second_offset, jstring tags_offset, jstring pagesize, jstring out) {
    jstring args[11] = {kernel, ramdisk, dt, second, base, cmdline, ramdisk_offset, second_offset,
                        tags_offset, pagesize, out};
    const char *paths[11];
    for (int i = 0; i < 11; i++) paths[i] = (*env)->GetStringUTFChars(env, args[i], NULL);
    int result = repack(paths, paths[10]);
    for (int i = 0; i < 11; i++) (*env)->ReleaseStringUTFChars(env, args[i], paths[i]);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ef_azjl_utils_imgTool_simg2img(JNIEnv *env, jobject obj, jstring sparse, jstring raw) {
    const char *sparse_path = (*env)->GetStringUTFChars(env, sparse, NULL);
    const char *raw_path = (*env)->GetStringUTFChars(env, raw, NULL);
    int result = simg2img(sparse_path, raw_path);
    (*env)->ReleaseStringUTFChars(env, sparse, sparse_path);
    (*env)->ReleaseStringUTFChars(env, raw, raw_path);
    return result;
}
