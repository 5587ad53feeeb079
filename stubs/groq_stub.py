#!/usr/bin/env python3
"""A stand-in for the Groq API, not the real service: one HTTP server on 127.0.0.1 that serves
chat/completions, audio/transcriptions and audio/translations under /openai/v1/, with answers
computed from each request (the chat reply echoes the last message). Usage: groq_stub.py PORT"""
import io, json, re, sys, uuid, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def text_of(message):
    content = message.get("content") or ""
    if isinstance(content, list):
        return " ".join(p.get("text") or (p.get("image_url") or {}).get("url", "") for p in content)
    return content


def form_fields(content_type, body):
    boundary = content_type.split("boundary=")[-1].strip('"').encode()
    fields = {}
    for part in body.split(b"--" + boundary)[1:-1]:
        head, _, value = part[2:-2].partition(b"\r\n\r\n")
        name = re.search(rb'; name="([^"]*)"', head)
        filename = re.search(rb'filename="([^"]*)"', head)
        if name:
            fields[name.group(1).decode()] = (filename.group(1).decode() if filename else None, value)
    return fields


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.send(status, {"error": {"message": message, "type": "invalid_request_error"}})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[7:].strip():
            return self.error(401, "Invalid API Key")
        path = self.path.removeprefix("/openai/v1/")
        if path == "chat/completions":
            return self.chat(json.loads(body or b"{}"))
        if path in ("audio/transcriptions", "audio/translations"):
            return self.audio(path.endswith("translations"), form_fields(self.headers.get("Content-Type", ""), body))
        self.error(404, f"Unknown path {self.path}")

    def chat(self, request):
        model, messages = request.get("model"), request.get("messages")
        if not model or not messages:
            return self.error(400, "'model' and 'messages' are required")
        last, tools = messages[-1], request.get("tools")
        message, finish = {"role": "assistant", "content": text_of(last)}, "stop"
        if tools and last.get("role") == "user":
            function = tools[0]["function"]
            properties = (function.get("parameters") or {}).get("properties", {})
            arguments = json.dumps({name: text_of(last) for name in properties})
            call = {"id": "call_" + uuid.uuid4().hex[:8], "type": "function",
                    "function": {"name": function["name"], "arguments": arguments}}
            message, finish = {"role": "assistant", "tool_calls": [call]}, "tool_calls"
        prompt = sum(len(text_of(m).split()) for m in messages)
        completion = len((message["content"] if finish == "stop" else arguments).split())
        usage = {"prompt_tokens": prompt, "completion_tokens": completion, "total_tokens": prompt + completion}
        head = {"id": "chatcmpl-" + uuid.uuid4().hex, "model": model}
        x_groq = {"id": "req_" + uuid.uuid4().hex}
        if not request.get("stream"):
            choice = {"index": 0, "message": message, "finish_reason": finish}
            return self.send(200, {**head, "choices": [choice], "usage": usage, "x_groq": x_groq})
        if finish == "tool_calls":
            deltas = [{"role": "assistant", "tool_calls": message["tool_calls"]}]
        else:
            deltas = [{"content": w if i == 0 else " " + w} for i, w in enumerate(message["content"].split(" "))]
            deltas[0]["role"] = "assistant"
        chunks = [{**head, "choices": [{"index": 0, "delta": d, "finish_reason": None}]} for d in deltas]
        chunks.append({**head, "choices": [{"index": 0, "delta": {}, "finish_reason": finish}],
                       "x_groq": {**x_groq, "usage": usage}})
        events = "".join(f"data: {json.dumps(c)}\n\n" for c in chunks) + "data: [DONE]\n\n"
        self.send(200, events.encode(), "text/event-stream")

    def audio(self, translate, fields):
        if "file" not in fields or "model" not in fields:
            return self.error(400, "'file' and 'model' are required")
        name, data = fields["file"]
        value = lambda key, default: fields[key][1].decode() if key in fields else default
        duration = 0.0
        try:
            with wave.open(io.BytesIO(data)) as w:
                duration = w.getnframes() / w.getframerate()
        except (wave.Error, EOFError):
            pass
        task = "translate" if translate else "transcribe"
        text = f"{'Translation' if translate else 'Transcription'} of {name}: {len(data)} bytes" + (f", {duration:.2f} seconds" if duration else "")
        form = value("response_format", "json")
        if form == "text":
            return self.send(200, text.encode(), "text/plain")
        reply = {"text": text}
        if form == "verbose_json":
            segment = {"id": 0, "seek": 0, "start": 0.0, "end": duration, "text": text,
                       "tokens": list(range(len(text.split()))), "temperature": float(value("temperature", 0)),
                       "avg_logprob": 0.0, "compression_ratio": 1.0, "no_speech_prob": 0.0}
            reply.update(duration=duration, language=value("language", "english"), task=task, segments=[segment])
        self.send(200, reply)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
